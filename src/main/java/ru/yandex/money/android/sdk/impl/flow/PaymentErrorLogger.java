/*
 * Logger decorator that hands any PaymentException to the payment error reporter and then logs the
 * message through the wrapped logger. Other exceptions, and a null exception, are only logged.
 * invoke adapts it to the Function2 form and delegates to log.
 */
package ru.yandex.money.android.sdk.impl.flow;

import kotlin.jvm.internal.Intrinsics;
import kotlin.Unit;

import ru.yandex.money.android.sdk.impl.logging.Logger;
import ru.yandex.money.android.sdk.ui.PaymentException;

public final class PaymentErrorLogger
        implements Logger {

    private final Logger logger;
    private final PaymentErrorReporter errorReporter;

    public PaymentErrorLogger(Logger logger, PaymentErrorReporter paymentErrorReporter) {
        Intrinsics.checkParameterIsNotNull(logger, "logger");
        Intrinsics.checkParameterIsNotNull(paymentErrorReporter, "errorReporter");
        this.logger = logger;
        this.errorReporter = paymentErrorReporter;
    }

    @Override
    public final Unit invoke(String message, Exception exception) {
        log(message, exception);
        return Unit.INSTANCE;
    }

    @Override
    public final void log(String message, Exception exception) {
        Intrinsics.checkParameterIsNotNull(message, "message");
        // Reporting happens before logging, so if the reporter throws, the wrapped logger is never
        // reached.
        if (exception instanceof PaymentException) {
            this.errorReporter.reportPaymentError((PaymentException) exception);
        }
        this.logger.log(message, exception);
    }
}
