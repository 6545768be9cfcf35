package ru.yandex.money.android.sdk.impl.logging;

import a.d.b.j;
import a.p;

/**
 * Logger that discards every message, for places that need a Logger but no output.
 */
public final class NoOpLogger
        implements Logger {
    @Override
    public final p a(String message, Exception exception) {
        j.b(message, "message");
        return p.a;
    }

    @Override
    public final void log(String message, Exception exception) {
        j.b(message, "message");
    }
}
