/*
 * Logger that writes every message, with an optional exception, to the Android debug log under the
 * tag Yandex.Checkout.SDK.
 */
package ru.yandex.money.android.sdk.impl.logging;

import kotlin.jvm.internal.Intrinsics;
import kotlin.Unit;

import android.util.Log;

public final class LogcatLogger
        implements Logger {

    // Function-style entry point; delegates to log.
    @Override
    public final Unit invoke(String message, Exception exception) {
        log(message, exception);
        return Unit.INSTANCE;
    }

    @Override
    public final void log(String message, Exception exception) {
        Intrinsics.checkParameterIsNotNull(message, "message");
        // A null exception is accepted; only the message must be non-null.
        Log.d("Yandex.Checkout.SDK", message, exception);
    }
}
