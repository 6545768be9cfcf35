/*
 * Report event that pairs the inherited "authPaymentStatus" key with the fixed value "Fail".
 */
package ru.yandex.money.android.sdk.impl.flow;

public final class AuthPaymentStatusFail
        extends AuthPaymentStatus {

    private final String value;

    public AuthPaymentStatusFail() {
        this.value = "Fail";
    }

    @Override
    public final String getValue() {
        return this.value;
    }
}
