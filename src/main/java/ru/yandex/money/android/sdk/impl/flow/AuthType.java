/*
 * Base report event whose key is always "authType"; each subclass supplies only its value.
 */
package ru.yandex.money.android.sdk.impl.flow;

public abstract class AuthType
        extends ReportEvent {

    private final String key;

    protected AuthType() {
        this.key = "authType";
    }

    @Override
    public final String getKey() {
        return this.key;
    }
}
