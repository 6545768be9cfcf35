package ru.yandex.money.android.sdk.impl.flow;

import a.d.a.b;
import a.d.b.j;

import java.util.List;

import ru.yandex.money.android.sdk.impl.login.YaLoginErrorViewModel;

/**
 * Reports a failed YaLogin authorization with status Fail, under the same action name as the
 * result path.
 */
public final class YaLoginAuthorizationErrorAction
        extends ReportingPresenter {

    private final String actionName;

    public YaLoginAuthorizationErrorAction(
            b presenter,
            EventReporter eventReporter) {
        super(presenter, eventReporter);
        j.b(presenter, "presenter");
        j.b(eventReporter, "reporter");
        // Shares "actionYaLoginAuthorization" with YaLoginAuthorizationAction, so only the status
        // value tells failures apart.
        this.actionName = "actionYaLoginAuthorization";
    }

    @Override
    public final List getEvents(Object outputModel, Object viewModel) {
        Exception exception = (Exception) outputModel;
        YaLoginErrorViewModel yaLoginErrorViewModel = (YaLoginErrorViewModel) viewModel;
        j.b(exception, "outputModel");
        j.b(yaLoginErrorViewModel, "viewModel");
        // The status is Fail whatever the exception was.
        return a.a.j.a(new YaLoginStatusFail());
    }

    @Override
    protected final String getActionName() {
        return this.actionName;
    }

    @Override
    public final boolean shouldReport(Object outputModel, Object viewModel) {
        Exception exception = (Exception) outputModel;
        YaLoginErrorViewModel yaLoginErrorViewModel = (YaLoginErrorViewModel) viewModel;
        j.b(exception, "outputModel");
        j.b(yaLoginErrorViewModel, "viewModel");
        // Every login error is reported.
        return true;
    }
}
