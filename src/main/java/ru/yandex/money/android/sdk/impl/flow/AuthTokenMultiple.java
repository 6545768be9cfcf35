/*
 * Fixed report event that pairs the inherited "authTokenType" key with the constant value
 * "multiple".
 */
package ru.yandex.money.android.sdk.impl.flow;

public final class AuthTokenMultiple
        extends AuthTokenType {
    private final String value;

    public AuthTokenMultiple() {
        this.value = "multiple";
    }

    @Override
    public final String getValue() {
        return this.value;
    }
}
