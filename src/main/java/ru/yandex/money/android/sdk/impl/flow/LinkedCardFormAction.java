package ru.yandex.money.android.sdk.impl.flow;

import a.d.a.b;
import a.d.b.j;

import java.util.List;

import ru.yandex.money.android.sdk.checkout.tokenize.TokenizeOutputModel;
import ru.yandex.money.android.sdk.impl.tokenize.LinkedCardViewState;

/**
 * Reports the linked-card form screen.
 */
public final class LinkedCardFormAction
        extends ReportingPresenter {

    private final String actionName;

    public LinkedCardFormAction(b presenter,
                                EventReporter eventReporter) {
        super(presenter, eventReporter);
        j.b(presenter, "presenter");
        j.b(eventReporter, "reporter");
        this.actionName = "screenLinkedCardForm";
    }

    @Override
    public final List getEvents(Object outputModel, Object viewModel) {
        j.b((TokenizeOutputModel) outputModel, "outputModel");
        j.b(viewModel, "viewModel");
        // Returns null, because this screen event carries no parameters.
        return null;
    }

    @Override
    protected final String getActionName() {
        return this.actionName;
    }

    @Override
    public final boolean shouldReport(Object outputModel, Object viewModel) {
        j.b((TokenizeOutputModel) outputModel, "outputModel");
        j.b(viewModel, "viewModel");
        // Only a LinkedCardViewState triggers reporting. BankCardFormAction covers
        // BankCardViewState the same way, so each form reports only its own state.
        return viewModel instanceof LinkedCardViewState;
    }
}
