/*
 * Fixed report event that pairs the inherited "authYaLoginStatus" key with the constant value
 * "Success".
 */
package ru.yandex.money.android.sdk.impl.flow;

public final class YaLoginStatusSuccess
        extends AuthYaLoginStatus {

    private final String value;

    public YaLoginStatusSuccess() {
        this.value = "Success";
    }

    @Override
    public final String getValue() {
        return this.value;
    }
}
