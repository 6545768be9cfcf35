/*
 * Reports "actionPaymentAuthorization" for every payment authorization result, turning the output
 * into one authPaymentStatus event. A ProcessAuthSuccessOutput becomes Success and a
 * ProcessAuthRetryOutput becomes Fail. Any other ProcessPaymentAuthOutputModel subtype throws
 * NoWhenBranchMatchedException. The view model must be a ContractFactory but is otherwise unused.
 */
package ru.yandex.money.android.sdk.impl.flow;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.NoWhenBranchMatchedException;
import kotlin.collections.CollectionsKt;

import java.util.List;

import ru.yandex.money.android.sdk.impl.paymentauth.ContractFactory;
import ru.yandex.money.android.sdk.paymentAuth.ProcessPaymentAuthOutputModel;
import ru.yandex.money.android.sdk.paymentAuth.ProcessAuthRetryOutput;
import ru.yandex.money.android.sdk.paymentAuth.ProcessAuthSuccessOutput;

public final class PaymentAuthorizationAction
        extends ReportingPresenter {

    private final String actionName;

    public PaymentAuthorizationAction(Function1 presenter,
                                      EventReporter eventReporter) {
        super(presenter, eventReporter);
        Intrinsics.checkParameterIsNotNull(presenter, "presenter");
        Intrinsics.checkParameterIsNotNull(eventReporter, "reporter");
        this.actionName = "actionPaymentAuthorization";
    }

    @Override
    public final List getEvents(Object outputModel, Object viewModel) {
        ProcessPaymentAuthOutputModel processAuthOutput = (ProcessPaymentAuthOutputModel) outputModel;
        ContractFactory contractFactory = (ContractFactory) viewModel;
        AuthPaymentStatus paymentStatus;
        Intrinsics.checkParameterIsNotNull(processAuthOutput, "outputModel");
        Intrinsics.checkParameterIsNotNull(contractFactory, "viewModel");
        // Example: a ProcessAuthRetryOutput skips this branch and matches the next one. The
        // returned list then holds a single AuthPaymentStatusFail with key authPaymentStatus and
        // value Fail.
        if (processAuthOutput instanceof ProcessAuthSuccessOutput) {
            paymentStatus = new AuthPaymentStatusSuccess();
        } else if (processAuthOutput instanceof ProcessAuthRetryOutput) {
            paymentStatus = new AuthPaymentStatusFail();
        } else {
            // Mirrors an exhaustive Kotlin when. Adding a new output subtype without a branch here
            // makes every report of that subtype throw.
            throw new NoWhenBranchMatchedException();
        }
        return CollectionsKt.listOf(paymentStatus);
    }

    @Override
    protected final String getActionName() {
        return this.actionName;
    }

    @Override
    public final boolean shouldReport(Object outputModel, Object viewModel) {
        ProcessPaymentAuthOutputModel processAuthOutput = (ProcessPaymentAuthOutputModel) outputModel;
        ContractFactory contractFactory = (ContractFactory) viewModel;
        Intrinsics.checkParameterIsNotNull(processAuthOutput, "outputModel");
        Intrinsics.checkParameterIsNotNull(contractFactory, "viewModel");
        // Unconditional after the null checks, so every success or retry output is reported.
        return true;
    }
}
