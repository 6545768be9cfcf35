package ru.yandex.money.android.sdk.impl.flow;

/**
 * Base for the authPaymentStatus parameter; subclasses supply only the value.
 */
public abstract class AuthPaymentStatus
        extends ReportEvent {

    private final String key;

    private AuthPaymentStatus() {
        super((byte) 0);
        this.key = "authPaymentStatus";
    }

    public AuthPaymentStatus(byte b) {
        this();
    }

    @Override
    public final String getKey() {
        return this.key;
    }
}
