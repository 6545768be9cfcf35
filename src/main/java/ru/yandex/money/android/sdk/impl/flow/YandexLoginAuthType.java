/*
 * Fixed report event that pairs the inherited "authType" key with the constant value
 * "yandexLogin".
 */
package ru.yandex.money.android.sdk.impl.flow;

public final class YandexLoginAuthType
        extends AuthType {

    private final String value;

    public YandexLoginAuthType() {
        this.value = "yandexLogin";
    }

    @Override
    public final String getValue() {
        return this.value;
    }
}
