/*
 * Callback that receives the network exceptions picked out by ExceptionLogger before logging.
 */
package ru.yandex.money.android.sdk.impl.flow;

import ru.yandex.money.android.sdk.ui.NetworkException;

public interface ExceptionReporter {

    void reportException(NetworkException networkException);
}
