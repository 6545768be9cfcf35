/*
 * Base report event whose key is always "authTokenType"; each subclass supplies only its value
 * string.
 */
package ru.yandex.money.android.sdk.impl.flow;

public abstract class AuthTokenType
        extends ReportEvent {

    private final String key;

    protected AuthTokenType() {
        this.key = "authTokenType";
    }

    @Override
    public final String getKey() {
        return this.key;
    }
}
