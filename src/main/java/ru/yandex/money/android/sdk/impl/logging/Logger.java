package ru.yandex.money.android.sdk.impl.logging;

import a.d.a.m;
import a.p;

public interface Logger extends m<String, Exception, p> {

    /**
     * Records a message with its exception; each implementation chooses the destination.
     */
    void log(String message, Exception exception);
}
