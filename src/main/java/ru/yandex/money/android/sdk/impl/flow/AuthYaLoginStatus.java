/*
 * Base report event whose key is always "authYaLoginStatus"; each subclass supplies only its value
 * string.
 */
package ru.yandex.money.android.sdk.impl.flow;

public abstract class AuthYaLoginStatus
        extends ReportEvent {

    private final String key;

    protected AuthYaLoginStatus() {
        this.key = "authYaLoginStatus";
    }

    @Override
    public final String getKey() {
        return this.key;
    }
}
