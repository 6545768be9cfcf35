package ru.yandex.money.android.sdk.impl.logging;

import a.d.b.j;
import a.p;

import android.util.Log;

/**
 * Logger that writes to the Android system log.
 */
public final class LogcatLogger
        implements Logger {

    public static final Companion Companion = new Companion((byte) 0);

    // Function-style entry point; delegates to log.
    @Override
    public final p a(String message, Exception exception) {
        log(message, exception);
        return p.a;
    }

    @Override
    public final void log(String message, Exception exception) {
        j.b(message, "message");
        // Every message goes out at debug level under one fixed tag, so filtering on that tag
        // shows all output from this logger.
        Log.d("Yandex.Checkout.SDK", message, (Throwable) exception);
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(byte b) {
            this();
        }
    }
}
