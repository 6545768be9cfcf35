/*
 * Fixed report event that pairs the inherited "authYaLoginStatus" key with the constant value
 * "Fail".
 */
package ru.yandex.money.android.sdk.impl.flow;

public final class YaLoginStatusFail
        extends AuthYaLoginStatus {

    private final String value;

    public YaLoginStatusFail() {
        this.value = "Fail";
    }

    @Override
    public final String getValue() {
        return this.value;
    }
}
