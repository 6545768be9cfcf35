/*
 * Fixed report event that pairs the inherited "authYaLoginStatus" key with the constant value
 * "Canceled".
 */
package ru.yandex.money.android.sdk.impl.flow;

public final class YaLoginStatusCanceled
        extends AuthYaLoginStatus {

    private final String value;

    public YaLoginStatusCanceled() {
        this.value = "Canceled";
    }

    @Override
    public final String getValue() {
        return this.value;
    }
}
