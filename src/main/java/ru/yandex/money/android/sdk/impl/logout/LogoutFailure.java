package ru.yandex.money.android.sdk.impl.logout;

import a.d.b.j;

/**
 * Outcome variant holding the error text of a failed logout.
 */
public final class LogoutFailure
        extends Outcome {

    private final CharSequence error;

    public LogoutFailure(CharSequence charSequence) {
        super((byte) 0);
        j.b(charSequence, "error");
        this.error = charSequence;
    }
}
