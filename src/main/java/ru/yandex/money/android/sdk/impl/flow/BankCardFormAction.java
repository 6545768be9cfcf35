package ru.yandex.money.android.sdk.impl.flow;

import a.d.a.a_2;
import a.d.a.b;
import a.d.b.j;

import java.util.List;

import ru.yandex.money.android.sdk.checkout.tokenize.TokenizeOutputModel;
import ru.yandex.money.android.sdk.impl.tokenize.BankCardViewState;

/**
 * Reports the bank card form screen with the auth type as its parameter.
 */
public final class BankCardFormAction
        extends ReportingPresenter {

    private final a_2<AuthType> getAuthType;
    private final String actionName;

    public BankCardFormAction(a_2<? extends AuthType> getAuthType,
                              b<? super TokenizeOutputModel, ? extends Object> presenter,
                              EventReporter eventReporter) {
        super(presenter, eventReporter);
        j.b(getAuthType, "getAuthType");
        j.b(presenter, "presenter");
        j.b(eventReporter, "reporter");
        this.getAuthType = (a_2<AuthType>) getAuthType;
        this.actionName = "screenBankCardForm";
    }

    @Override
    public final List getEvents(Object outputModel, Object viewModel) {
        j.b((TokenizeOutputModel) outputModel, "outputModel");
        j.b(viewModel, "viewModel");
        // The auth type comes from the supplier given at construction, not from the output or view
        // model.
        return a.a.j.a(this.getAuthType.a());
    }

    @Override
    protected final String getActionName() {
        return this.actionName;
    }

    @Override
    public final boolean shouldReport(Object outputModel, Object viewModel) {
        j.b((TokenizeOutputModel) outputModel, "outputModel");
        j.b(viewModel, "viewModel");
        // Reported only for a BankCardViewState. Other view states for the same output send
        // nothing.
        return viewModel instanceof BankCardViewState;
    }
}
