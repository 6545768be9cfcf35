package ru.yandex.money.android.sdk.impl.logging;

import a.d.b.j;

import android.util.Log;

import java.util.List;

import ru.yandex.money.android.sdk.impl.flow.EventReporter;
import ru.yandex.money.android.sdk.impl.flow.ReportEvent;

/**
 * Wraps another reporter: each event is first echoed to the debug log, then passed on unchanged.
 */
public final class AnalyticsLogger implements EventReporter {

    private final EventReporter reporter;

    public AnalyticsLogger(EventReporter eventReporter) {
        j.b(eventReporter, "reporter");
        this.reporter = eventReporter;
    }

    @Override
    public final void reportEvent(String eventName,
                                  List<? extends ReportEvent> parameters) {
        j.b(eventName, "name");

        // Parameters are joined with "," after the event name.
        Log.d("ANALYTICS_EVENT",
                new StringBuilder().append(eventName).append(' ')
                        .append(parameters != null
                                ? a.a.j.a((Iterable) parameters, (CharSequence) ",", null, null, 0, null, null, 62, null)
                                : null).toString());

        // Forwarding comes after the log line, so the event is logged even if the wrapped reporter
        // throws.
        reporter.reportEvent(eventName, parameters);
    }
}
