/*
 * Outcome carrying a non-null error text; the constructor throws on null, so getError never
 * returns null.
 */
package ru.yandex.money.android.sdk.impl.logout;

import kotlin.jvm.internal.Intrinsics;

public final class LogoutFailure
        extends Outcome {

    private final CharSequence error;

    public LogoutFailure(CharSequence error) {
        Intrinsics.checkParameterIsNotNull(error, "error");
        this.error = error;
    }

    public final CharSequence getError() {
        return this.error;
    }
}
