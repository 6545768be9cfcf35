/*
 * Callback that receives the payment exceptions picked out by PaymentErrorLogger before logging.
 */
package ru.yandex.money.android.sdk.impl.flow;

import ru.yandex.money.android.sdk.ui.PaymentException;

public interface PaymentErrorReporter {

    void reportPaymentError(PaymentException paymentException);
}
