/*
 * Base report event whose key is always "authPaymentStatus"; each subclass supplies only its value
 * string.
 */
package ru.yandex.money.android.sdk.impl.flow;

public abstract class AuthPaymentStatus
        extends ReportEvent {

    private final String key;

    protected AuthPaymentStatus() {
        this.key = "authPaymentStatus";
    }

    @Override
    public final String getKey() {
        return this.key;
    }
}
