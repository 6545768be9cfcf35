/*
 * Logger decorator that forwards every message to the wrapped logger. When the exception is a
 * NetworkException, it first passes that exception to the exception reporter. invoke lets it be
 * called as a Kotlin function and delegates to log.
 */
package ru.yandex.money.android.sdk.impl.flow;

import kotlin.jvm.internal.Intrinsics;
import kotlin.Unit;

import ru.yandex.money.android.sdk.impl.logging.Logger;
import ru.yandex.money.android.sdk.ui.NetworkException;

public final class ExceptionLogger
        implements Logger {

    private final ExceptionReporter exceptionReporter;
    private final Logger logger;

    public ExceptionLogger(Logger logger, ExceptionReporter exceptionReporter) {
        Intrinsics.checkParameterIsNotNull(logger, "logger");
        Intrinsics.checkParameterIsNotNull(exceptionReporter, "exceptionReporter");
        this.logger = logger;
        this.exceptionReporter = exceptionReporter;
    }

    @Override
    public final Unit invoke(String message, Exception exception) {
        log(message, exception);
        return Unit.INSTANCE;
    }

    @Override
    public final void log(String message, Exception exception) {
        Intrinsics.checkParameterIsNotNull(message, "message");
        // A null exception fails instanceof, so plain messages go only to the wrapped logger.
        if (exception instanceof NetworkException) {
            this.exceptionReporter.reportException((NetworkException) exception);
        }
        this.logger.log(message, exception);
    }
}
