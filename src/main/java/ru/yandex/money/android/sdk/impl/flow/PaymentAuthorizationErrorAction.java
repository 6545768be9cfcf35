/*
 * Reports an exception during payment authorization under the same "actionPaymentAuthorization"
 * name as the normal path, always with a single Fail status. The exception must be non-null and
 * the view model must be an ErrorViewModel.
 */
package ru.yandex.money.android.sdk.impl.flow;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.CollectionsKt;

import java.util.List;

import ru.yandex.money.android.sdk.impl.viewmodel.ErrorViewModel;

public final class PaymentAuthorizationErrorAction
        extends ReportingPresenter {

    private final String actionName;

    public PaymentAuthorizationErrorAction(Function1 presenter,
                                           EventReporter eventReporter) {
        super(presenter, eventReporter);
        Intrinsics.checkParameterIsNotNull(presenter, "presenter");
        Intrinsics.checkParameterIsNotNull(eventReporter, "reporter");
        // Shares its action name with PaymentAuthorizationAction, so errors and retry results
        // produce the same name and status pair.
        this.actionName = "actionPaymentAuthorization";
    }

    @Override
    public final List getEvents(Object outputModel, Object viewModel) {
        Exception exception = (Exception) outputModel;
        ErrorViewModel errorViewModel = (ErrorViewModel) viewModel;
        Intrinsics.checkParameterIsNotNull(exception, "outputModel");
        Intrinsics.checkParameterIsNotNull(errorViewModel, "viewModel");
        // The exception's type and content are not inspected; every error maps to Fail.
        return CollectionsKt.listOf(new AuthPaymentStatusFail());
    }

    @Override
    protected final String getActionName() {
        return this.actionName;
    }

    @Override
    public final boolean shouldReport(Object outputModel, Object viewModel) {
        Exception exception = (Exception) outputModel;
        ErrorViewModel errorViewModel = (ErrorViewModel) viewModel;
        Intrinsics.checkParameterIsNotNull(exception, "outputModel");
        Intrinsics.checkParameterIsNotNull(errorViewModel, "viewModel");
        // No filtering: any exception that comes with an ErrorViewModel is reported.
        return true;
    }
}
