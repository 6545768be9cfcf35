package ru.yandex.money.android.sdk.impl.flow;

/**
 * Base for the authType parameter; subclasses supply only the value.
 */
public abstract class AuthType
        extends ReportEvent {

    private final String key;

    private AuthType() {
        super((byte) 0);
        this.key = "authType";
    }

    public AuthType(byte b) {
        this();
    }

    @Override
    public final String getKey() {
        return this.key;
    }
}
