package ru.yandex.money.android.sdk.impl.flow;

import a.d.a.b;
import a.d.b.j;

import java.util.List;

import ru.yandex.money.android.sdk.impl.paymentauth.ErrorViewModel;

/**
 * Reports a failed payment authorization with status Fail, under the same action name as the
 * result path.
 */
public final class PaymentAuthorizationErrorAction
        extends ReportingPresenter {

    private final String actionName;

    public PaymentAuthorizationErrorAction(b presenter,
                                           EventReporter eventReporter) {
        super(presenter, eventReporter);
        j.b(presenter, "presenter");
        j.b(eventReporter, "reporter");
        // Shares "actionPaymentAuthorization" with PaymentAuthorizationAction, so errors and
        // results differ only in the status parameter.
        this.actionName = "actionPaymentAuthorization";
    }

    @Override
    public final List getEvents(Object outputModel, Object viewModel) {
        Exception exception = (Exception) outputModel;
        ErrorViewModel errorViewModel = (ErrorViewModel) viewModel;
        j.b(exception, "outputModel");
        j.b(errorViewModel, "viewModel");
        // The status is Fail whatever the exception was.
        return a.a.j.a(new AuthPaymentStatusFail());
    }

    @Override
    protected final String getActionName() {
        return this.actionName;
    }

    @Override
    public final boolean shouldReport(Object outputModel, Object viewModel) {
        Exception exception = (Exception) outputModel;
        ErrorViewModel errorViewModel = (ErrorViewModel) viewModel;
        j.b(exception, "outputModel");
        j.b(errorViewModel, "viewModel");
        // Every authorization error is reported.
        return true;
    }
}
