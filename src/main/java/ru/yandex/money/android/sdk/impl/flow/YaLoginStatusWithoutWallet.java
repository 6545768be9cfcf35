/*
 * Fixed report event that pairs the inherited "authYaLoginStatus" key with the constant value
 * "WithoutWallet".
 */
package ru.yandex.money.android.sdk.impl.flow;

public final class YaLoginStatusWithoutWallet
        extends AuthYaLoginStatus {

    private final String value;

    public YaLoginStatusWithoutWallet() {
        this.value = "WithoutWallet";
    }

    @Override
    public final String getValue() {
        return this.value;
    }
}
