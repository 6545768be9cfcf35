/*
 * Logger that discards every message and exception, but still rejects a null message in both
 * invoke and log, like the other loggers.
 */
package ru.yandex.money.android.sdk.impl.logging;

import kotlin.jvm.internal.Intrinsics;
import kotlin.Unit;

public final class NoOpLogger
        implements Logger {
    @Override
    public final Unit invoke(String message, Exception exception) {
        Intrinsics.checkParameterIsNotNull(message, "message");
        return Unit.INSTANCE;
    }

    @Override
    public final void log(String message, Exception exception) {
        Intrinsics.checkParameterIsNotNull(message, "message");
    }
}
