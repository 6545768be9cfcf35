package ru.yandex.money.android.sdk.impl.flow;

/**
 * Base for the authYaLoginStatus parameter; subclasses supply only the value.
 */
public abstract class AuthYaLoginStatus
        extends ReportEvent {

    private final String key;

    private AuthYaLoginStatus() {
        super((byte) 0);
        this.key = "authYaLoginStatus";
    }

    public AuthYaLoginStatus(byte b) {
        this();
    }

    @Override
    public final String getKey() {
        return this.key;
    }
}
