/*
 * Report event that pairs the inherited "authPaymentStatus" key with the fixed value "Success" for
 * authorization.
 */
package ru.yandex.money.android.sdk.impl.flow;

public final class AuthPaymentStatusSuccess
        extends AuthPaymentStatus {

    private final String value;

    public AuthPaymentStatusSuccess() {
        this.value = "Success";
    }

    @Override
    public final String getValue() {
        return this.value;
    }
}
