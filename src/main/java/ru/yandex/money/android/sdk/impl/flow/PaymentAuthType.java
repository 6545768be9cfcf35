/*
 * Fixed report event that pairs the inherited "authType" key with the constant value
 * "paymentAuth".
 */
package ru.yandex.money.android.sdk.impl.flow;

public final class PaymentAuthType
        extends AuthType {
    private final String value;

    public PaymentAuthType() {
        this.value = "paymentAuth";
    }

    @Override
    public final String getValue() {
        return this.value;
    }
}
