/*
 * Resolves the localized hint text for an AuthType from the SDK's string resources through the
 * given Context. Five types have hints; any other type throws IllegalArgumentException naming it.
 */
package ru.yandex.money.android.sdk.impl.format;

import android.content.Context;

import ru.yandex.money.android.sdk.R;
import ru.yandex.money.android.sdk.ui.AuthType;

public final class AuthHints {
    public static final CharSequence getAuthHint(AuthType authType, Context context) {

        switch (authType) {
            case SMS:
                return context.getText(R.string.ym_auth_hint_sms);
            case PUSH:
                return context.getText(R.string.ym_auth_hint_push);

            case TOTP:
                return context.getText(R.string.ym_auth_hint_totp);

            case SECURE_PASSWORD:
                return context.getText(R.string.ym_auth_hint_password);

            case EMERGENCY:
                return context.getText(R.string.ym_auth_hint_emergency);

            default:
                // A null authType fails at the switch with NullPointerException and never reaches
                // this line.
                throw new IllegalArgumentException("AuthType " + authType + " can not be used");
        }
    }
}
