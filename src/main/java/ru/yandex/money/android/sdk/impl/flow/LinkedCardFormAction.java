/*
 * Reports the "screenLinkedCardForm" screen when the tokenize view model is a LinkedCardViewState,
 * with no event parameters. The output model must be a TokenizeOutputModel. A wrong type fails the
 * cast, and a null fails the check.
 */
package ru.yandex.money.android.sdk.impl.flow;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import java.util.List;

import ru.yandex.money.android.sdk.payment.tokenize.TokenizeOutputModel;
import ru.yandex.money.android.sdk.impl.tokenize.LinkedCardViewState;

public final class LinkedCardFormAction
        extends ReportingPresenter {

    private final String actionName;

    public LinkedCardFormAction(Function1 presenter,
                                EventReporter eventReporter) {
        super(presenter, eventReporter);
        Intrinsics.checkParameterIsNotNull(presenter, "presenter");
        Intrinsics.checkParameterIsNotNull(eventReporter, "reporter");
        this.actionName = "screenLinkedCardForm";
    }

    @Override
    public final List getEvents(Object outputModel, Object viewModel) {
        Intrinsics.checkParameterIsNotNull((TokenizeOutputModel) outputModel, "outputModel");
        Intrinsics.checkParameterIsNotNull(viewModel, "viewModel");
        // No event parameters are attached; the method returns null rather than a list.
        return null;
    }

    @Override
    protected final String getActionName() {
        return this.actionName;
    }

    @Override
    public final boolean shouldReport(Object outputModel, Object viewModel) {
        Intrinsics.checkParameterIsNotNull((TokenizeOutputModel) outputModel, "outputModel");
        Intrinsics.checkParameterIsNotNull(viewModel, "viewModel");
        // Any other view model, including a bank card state, is skipped here.
        return viewModel instanceof LinkedCardViewState;
    }
}
