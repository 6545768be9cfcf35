/*
 * Reports "actionChangePaymentMethod" with no event parameters whenever the payment options view
 * state is anything other than the empty state. Both methods cast the output model to a List and
 * the view model to ViewState. A null argument or an argument of a different type fails with an
 * exception.
 */
package ru.yandex.money.android.sdk.impl.flow;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import java.util.List;

import ru.yandex.money.android.sdk.impl.paymentoptions.EmptyViewState;
import ru.yandex.money.android.sdk.impl.paymentoptions.ViewState;

public final class ChangePaymentMethodAction
        extends ReportingPresenter {

    private final String actionName;

    public ChangePaymentMethodAction(Function1 presenter,
                                     EventReporter eventReporter) {
        super(presenter, eventReporter);
        Intrinsics.checkParameterIsNotNull(presenter, "presenter");
        Intrinsics.checkParameterIsNotNull(eventReporter, "reporter");
        this.actionName = "actionChangePaymentMethod";
    }

    @Override
    public final List getEvents(Object outputModel, Object viewModel) {
        List list = (List) outputModel;
        ViewState viewState = (ViewState) viewModel;
        Intrinsics.checkParameterIsNotNull(list, "outputModel");
        Intrinsics.checkParameterIsNotNull(viewState, "viewModel");
        // Returns null instead of an event list; the checks above still run, so a null or mistyped
        // argument fails first.
        return null;
    }

    @Override
    protected final String getActionName() {
        return this.actionName;
    }

    @Override
    public final boolean shouldReport(Object outputModel, Object viewModel) {
        List list = (List) outputModel;
        ViewState viewState = (ViewState) viewModel;
        Intrinsics.checkParameterIsNotNull(list, "outputModel");
        Intrinsics.checkParameterIsNotNull(viewState, "viewModel");
        // Compares by equality with the EmptyViewState singleton, so every other view state is
        // reported.
        return !Intrinsics.areEqual(viewState, EmptyViewState.INSTANCE);
    }
}
