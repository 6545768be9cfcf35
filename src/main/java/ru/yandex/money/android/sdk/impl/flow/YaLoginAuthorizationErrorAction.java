/*
 * Reports a login exception under the same "actionYaLoginAuthorization" name as
 * YaLoginAuthorizationAction, always with a single Fail status. The exception must be non-null and
 * the view model must be a YaLoginErrorViewModel; otherwise the cast or the check throws.
 */
package ru.yandex.money.android.sdk.impl.flow;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.CollectionsKt;

import java.util.List;

import ru.yandex.money.android.sdk.impl.login.YaLoginErrorViewModel;

public final class YaLoginAuthorizationErrorAction
        extends ReportingPresenter {

    private final String actionName;

    public YaLoginAuthorizationErrorAction(
            Function1 presenter,
            EventReporter eventReporter) {
        super(presenter, eventReporter);
        Intrinsics.checkParameterIsNotNull(presenter, "presenter");
        Intrinsics.checkParameterIsNotNull(eventReporter, "reporter");
        // This is the same name as the success path, so only the status value Fail marks an error.
        this.actionName = "actionYaLoginAuthorization";
    }

    @Override
    public final List getEvents(Object outputModel, Object viewModel) {
        Exception exception = (Exception) outputModel;
        YaLoginErrorViewModel yaLoginErrorViewModel = (YaLoginErrorViewModel) viewModel;
        Intrinsics.checkParameterIsNotNull(exception, "outputModel");
        Intrinsics.checkParameterIsNotNull(yaLoginErrorViewModel, "viewModel");
        // Fail occurs only on this path; the normal login outputs map to the other three values.
        return CollectionsKt.listOf(new YaLoginStatusFail());
    }

    @Override
    protected final String getActionName() {
        return this.actionName;
    }

    @Override
    public final boolean shouldReport(Object outputModel, Object viewModel) {
        Exception exception = (Exception) outputModel;
        YaLoginErrorViewModel yaLoginErrorViewModel = (YaLoginErrorViewModel) viewModel;
        Intrinsics.checkParameterIsNotNull(exception, "outputModel");
        Intrinsics.checkParameterIsNotNull(yaLoginErrorViewModel, "viewModel");
        // Every error is reported once the arguments pass the checks.
        return true;
    }
}
