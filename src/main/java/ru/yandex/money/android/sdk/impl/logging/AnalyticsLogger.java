/*
 * EventReporter decorator that writes each event to logcat under the tag ANALYTICS_EVENT. It then
 * forwards the same name and parameters, unchanged, to the wrapped reporter.
 */
package ru.yandex.money.android.sdk.impl.logging;

import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.CollectionsKt;

import android.util.Log;

import java.util.List;

import ru.yandex.money.android.sdk.impl.flow.EventReporter;
import ru.yandex.money.android.sdk.impl.flow.ReportEvent;

public final class AnalyticsLogger implements EventReporter {

    private final EventReporter reporter;

    public AnalyticsLogger(EventReporter eventReporter) {
        Intrinsics.checkParameterIsNotNull(eventReporter, "reporter");
        this.reporter = eventReporter;
    }

    @Override
    public final void reportEvent(String eventName,
                                  List<? extends ReportEvent> parameters) {
        // A null name throws here. A null parameter list is allowed and logs as the text "null"
        // after the name, for example "actionChangePaymentMethod null"; a limit of -1 joins every
        // parameter without truncation.
        Intrinsics.checkParameterIsNotNull(eventName, "name");

        // Parameters are joined with "," after the event name.
        Log.d("ANALYTICS_EVENT",
                new StringBuilder().append(eventName).append(' ')
                        .append(parameters != null
                                ? CollectionsKt.joinToString(parameters, ",", "", "", -1, "...", null)
                                : null).toString());

        // Forwarded after logging with the same arguments, including a null list.
        reporter.reportEvent(eventName, parameters);
    }
}
