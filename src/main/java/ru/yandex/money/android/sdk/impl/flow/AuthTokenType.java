package ru.yandex.money.android.sdk.impl.flow;

/**
 * Base for the authTokenType parameter; subclasses supply only the value.
 */
public abstract class AuthTokenType
        extends ReportEvent {

    private final String key;

    private AuthTokenType() {
        super((byte) 0);
        this.key = "authTokenType";
    }

    public AuthTokenType(byte b) {
        this();
    }

    @Override
    public final String getKey() {
        return this.key;
    }
}
