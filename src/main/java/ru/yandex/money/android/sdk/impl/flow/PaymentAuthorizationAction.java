package ru.yandex.money.android.sdk.impl.flow;

import a.d.a.b;
import a.d.b.j;
import a.i_2;

import java.util.List;

import ru.yandex.money.android.sdk.impl.paymentauth.ContractFactory;
import ru.yandex.money.android.sdk.paymentauth.ProcessAuthOutput;
import ru.yandex.money.android.sdk.paymentauth.ProcessAuthRetryOutput;
import ru.yandex.money.android.sdk.paymentauth.ProcessAuthSuccessOutput;

/**
 * Reports each payment authorization result as an authPaymentStatus parameter.
 */
public final class PaymentAuthorizationAction
        extends ReportingPresenter {

    private final String actionName;

    public PaymentAuthorizationAction(b presenter,
                                      EventReporter eventReporter) {
        super(presenter, eventReporter);
        j.b(presenter, "presenter");
        j.b(eventReporter, "reporter");
        this.actionName = "actionPaymentAuthorization";
    }

    @Override
    public final List getEvents(Object outputModel, Object viewModel) {
        ProcessAuthOutput processAuthOutput = (ProcessAuthOutput) outputModel;
        ContractFactory contractFactory = (ContractFactory) viewModel;
        AuthPaymentStatus paymentStatusFail;
        j.b(processAuthOutput, "outputModel");
        j.b(contractFactory, "viewModel");
        // Success maps to "Success". A retry output counts as "Fail", so each retry is reported as
        // one failed attempt.
        if (processAuthOutput instanceof ProcessAuthSuccessOutput) {
            paymentStatusFail = new AuthPaymentStatusSuccess();
        } else if (processAuthOutput instanceof ProcessAuthRetryOutput) {
            paymentStatusFail = new AuthPaymentStatusFail();
        } else {
            // Any other ProcessAuthOutput subtype is unmapped and makes reporting throw. A new
            // subtype must be added above.
            throw new i_2();
        }
        return a.a.j.a((AuthPaymentStatus) paymentStatusFail);
    }

    @Override
    protected final String getActionName() {
        return this.actionName;
    }

    @Override
    public final boolean shouldReport(Object outputModel, Object viewModel) {
        ProcessAuthOutput processAuthOutput = (ProcessAuthOutput) outputModel;
        ContractFactory contractFactory = (ContractFactory) viewModel;
        j.b(processAuthOutput, "outputModel");
        j.b(contractFactory, "viewModel");
        // Every output is reported, so an unmapped subtype always reaches the throw in getEvents.
        return true;
    }
}
