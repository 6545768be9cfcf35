/*
 * Fixed report event that pairs the inherited "authType" key with the constant value
 * "withoutAuth".
 */
package ru.yandex.money.android.sdk.impl.flow;

public final class WithoutAuthType
        extends AuthType {

    private final String value;

    public WithoutAuthType() {
        this.value = "withoutAuth";
    }

    @Override
    public final String getValue() {
        return this.value;
    }
}
