/*
 * Reports "actionYaLoginAuthorization" for every login outcome, turning it into one
 * authYaLoginStatus event. Success, canceled and without-wallet outputs map to the values Success,
 * Canceled and WithoutWallet. Any other YaLoginOutput subtype throws NoWhenBranchMatchedException.
 * The view model must be a YaLoginViewModel but does not affect the result.
 */
package ru.yandex.money.android.sdk.impl.flow;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.NoWhenBranchMatchedException;
import kotlin.collections.CollectionsKt;

import java.util.List;

import ru.yandex.money.android.sdk.impl.login.YaLoginViewModel;
import ru.yandex.money.android.sdk.login.YaLoginCanceledOutput;
import ru.yandex.money.android.sdk.login.YaLoginOutput;
import ru.yandex.money.android.sdk.login.YaLoginSuccessOutput;
import ru.yandex.money.android.sdk.login.YaLoginWithoutWalletOutput;

public final class YaLoginAuthorizationAction
        extends ReportingPresenter {

    private final String actionName;

    public YaLoginAuthorizationAction(Function1 presenter,
                                      EventReporter eventReporter) {
        super(presenter, eventReporter);
        Intrinsics.checkParameterIsNotNull(presenter, "presenter");
        Intrinsics.checkParameterIsNotNull(eventReporter, "reporter");
        this.actionName = "actionYaLoginAuthorization";
    }

    @Override
    public final List getEvents(Object outputModel, Object viewModel) {
        YaLoginOutput yaLoginOutput = (YaLoginOutput) outputModel;
        YaLoginViewModel yaLoginViewModel = (YaLoginViewModel) viewModel;
        AuthYaLoginStatus authYaLoginStatus;
        Intrinsics.checkParameterIsNotNull(yaLoginOutput, "outputModel");
        Intrinsics.checkParameterIsNotNull(yaLoginViewModel, "viewModel");
        // Example: a YaLoginCanceledOutput fails this test and matches the next. The result is a
        // one-element list holding a YaLoginStatusCanceled with key authYaLoginStatus and value
        // Canceled.
        if (yaLoginOutput instanceof YaLoginSuccessOutput) {
            authYaLoginStatus = new YaLoginStatusSuccess();
        } else if (yaLoginOutput instanceof YaLoginCanceledOutput) {
            authYaLoginStatus = new YaLoginStatusCanceled();
        } else if (yaLoginOutput instanceof YaLoginWithoutWalletOutput) {
            authYaLoginStatus = new YaLoginStatusWithoutWallet();
        } else {
            // Mirrors an exhaustive Kotlin when; a new output subtype needs a branch here, or
            // reporting it throws.
            throw new NoWhenBranchMatchedException();
        }
        return CollectionsKt.listOf(authYaLoginStatus);
    }

    @Override
    protected final String getActionName() {
        return this.actionName;
    }

    @Override
    public final boolean shouldReport(Object outputModel, Object viewModel) {
        YaLoginOutput yaLoginOutput = (YaLoginOutput) outputModel;
        YaLoginViewModel yaLoginViewModel = (YaLoginViewModel) viewModel;
        Intrinsics.checkParameterIsNotNull(yaLoginOutput, "outputModel");
        Intrinsics.checkParameterIsNotNull(yaLoginViewModel, "viewModel");
        // No filtering beyond the null checks, so each success, cancel or without-wallet result is
        // reported.
        return true;
    }
}
