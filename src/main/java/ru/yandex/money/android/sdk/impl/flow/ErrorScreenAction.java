package ru.yandex.money.android.sdk.impl.flow;

import a.d.a.a_2;
import a.d.a.b;
import a.d.b.j;

import java.util.List;

import ru.yandex.money.android.sdk.ui.PaymentException;

/**
 * Reports the error screen, tagged with the auth type and, when one exists, the tokenize scheme.
 */
public final class ErrorScreenAction<T> extends ReportingPresenter {

    private final a_2<AuthType> getAuthType;
    private final a_2<TokenizeScheme> getTokenizeScheme;
    private final String actionName;

    public ErrorScreenAction(a_2<? extends AuthType> getAuthType,
                             a_2<? extends TokenizeScheme> getTokenizeScheme,
                             b<? super Exception, ? extends T> presenter,
                             EventReporter eventReporter) {
        super(presenter, eventReporter);
        j.b(getAuthType, "getAuthType");
        j.b(getTokenizeScheme, "getTokenizeScheme");
        j.b(presenter, "presenter");
        j.b(eventReporter, "reporter");
        this.getAuthType = (a_2<AuthType>) getAuthType;
        this.getTokenizeScheme = (a_2<TokenizeScheme>) getTokenizeScheme;
        // Fixed action name under which the error screen is sent.
        this.actionName = "screenError";
    }

    @Override
    public final List getEvents(Object outputModel, Object viewModel) {
        j.b((Exception) outputModel, "outputModel");
        TokenizeScheme tokenizeScheme = getTokenizeScheme.a();
        List events;
        // With a scheme, both the auth type and the scheme are passed. Without one, only the auth
        // type is passed.
        if (tokenizeScheme != null) {
            events = a.a.j.a(new ReportEvent[]{getAuthType.a(), (ReportEvent) tokenizeScheme});
            if (events != null) {
                return events;
            }
        }
        events = a.a.j.a(getAuthType.a());
        return events;
    }

    @Override
    protected final String getActionName() {
        return this.actionName;
    }

    @Override
    public final boolean shouldReport(Object outputModel, Object viewModel) {
        Exception exception = (Exception) outputModel;
        j.b(exception, "outputModel");
        // Only a PaymentException is reported. Other exceptions send no event, and no view model
        // is consulted.
        return exception instanceof PaymentException;
    }
}
