/*
 * Fixed report event that pairs the inherited "authTokenType" key with the constant value
 * "single".
 */
package ru.yandex.money.android.sdk.impl.flow;

public final class AuthTokenSingle
        extends AuthTokenType {

    private final String value;

    public AuthTokenSingle() {
        this.value = "single";
    }

    @Override
    public final String getValue() {
        return this.value;
    }
}
