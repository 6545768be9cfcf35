/*
 * Reports the bank card form screen under the action name "screenBankCardForm", with the current
 * auth type as its only event parameter. The auth type is read through the supplied function on
 * each getEvents call, so it reflects the state at report time rather than at construction.
 * shouldReport passes only when the view model is a BankCardViewState. The output model must be a
 * TokenizeOutputModel, or the casts throw.
 */
package ru.yandex.money.android.sdk.impl.flow;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.CollectionsKt;

import java.util.List;

import ru.yandex.money.android.sdk.payment.tokenize.TokenizeOutputModel;
import ru.yandex.money.android.sdk.impl.tokenize.BankCardViewState;

public final class BankCardFormAction
        extends ReportingPresenter {

    private final Function0<AuthType> getAuthType;
    private final String actionName;

    public BankCardFormAction(Function0<? extends AuthType> getAuthType,
                              Function1<? super TokenizeOutputModel, ? extends Object> presenter,
                              EventReporter eventReporter) {
        super(presenter, eventReporter);
        Intrinsics.checkParameterIsNotNull(getAuthType, "getAuthType");
        Intrinsics.checkParameterIsNotNull(presenter, "presenter");
        Intrinsics.checkParameterIsNotNull(eventReporter, "reporter");
        // The cast narrows the wildcard so that invoke returns AuthType directly; the function
        // only produces values, so the cast does not change behavior.
        this.getAuthType = (Function0<AuthType>) getAuthType;
        this.actionName = "screenBankCardForm";
    }

    @Override
    public final List getEvents(Object outputModel, Object viewModel) {
        Intrinsics.checkParameterIsNotNull((TokenizeOutputModel) outputModel, "outputModel");
        Intrinsics.checkParameterIsNotNull(viewModel, "viewModel");
        // Builds a one-element list from a fresh invoke, for example [WithoutAuthType] when the
        // supplier currently returns that type.
        return CollectionsKt.listOf(this.getAuthType.invoke());
    }

    @Override
    protected final String getActionName() {
        return this.actionName;
    }

    @Override
    public final boolean shouldReport(Object outputModel, Object viewModel) {
        Intrinsics.checkParameterIsNotNull((TokenizeOutputModel) outputModel, "outputModel");
        Intrinsics.checkParameterIsNotNull(viewModel, "viewModel");
        // Any other view model type, including a linked card state, is skipped.
        return viewModel instanceof BankCardViewState;
    }
}
