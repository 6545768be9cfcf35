package ru.yandex.money.android.sdk.impl.flow;

import a.d.a.b;
import a.d.b.j;
import a.i_2;

import java.util.List;

import ru.yandex.money.android.sdk.impl.login.YaLoginViewModel;
import ru.yandex.money.android.sdk.login.YaLoginCanceledOutput;
import ru.yandex.money.android.sdk.login.YaLoginOutput;
import ru.yandex.money.android.sdk.login.YaLoginSuccessOutput;
import ru.yandex.money.android.sdk.login.YaLoginWithoutWalletOutput;

/**
 * Reports each YaLogin result as an authYaLoginStatus parameter.
 */
public final class YaLoginAuthorizationAction
        extends ReportingPresenter {

    private final String actionName;

    public YaLoginAuthorizationAction(b presenter,
                                      EventReporter eventReporter) {
        super(presenter, eventReporter);
        j.b(presenter, "presenter");
        j.b(eventReporter, "reporter");
        this.actionName = "actionYaLoginAuthorization";
    }

    @Override
    public final List getEvents(Object outputModel, Object viewModel) {
        YaLoginOutput yaLoginOutput = (YaLoginOutput) outputModel;
        YaLoginViewModel yaLoginViewModel = (YaLoginViewModel) viewModel;
        AuthYaLoginStatus authYaLoginStatus;
        j.b(yaLoginOutput, "outputModel");
        j.b(yaLoginViewModel, "viewModel");
        // Success, Canceled and WithoutWallet each map to their own status. Fail is never produced
        // here; it comes only from YaLoginAuthorizationErrorAction.
        if (yaLoginOutput instanceof YaLoginSuccessOutput) {
            authYaLoginStatus = new YaLoginStatusSuccess();
        } else if (yaLoginOutput instanceof YaLoginCanceledOutput) {
            authYaLoginStatus = new YaLoginStatusCanceled();
        } else if (yaLoginOutput instanceof YaLoginWithoutWalletOutput) {
            authYaLoginStatus = new YaLoginStatusWithoutWallet();
        } else {
            // Any other YaLoginOutput subtype is unmapped and makes reporting throw. A new subtype
            // must be added above.
            throw new i_2();
        }
        return a.a.j.a((AuthYaLoginStatus) authYaLoginStatus);
    }

    @Override
    protected final String getActionName() {
        return this.actionName;
    }

    @Override
    public final boolean shouldReport(Object outputModel, Object viewModel) {
        YaLoginOutput yaLoginOutput = (YaLoginOutput) outputModel;
        YaLoginViewModel yaLoginViewModel = (YaLoginViewModel) viewModel;
        j.b(yaLoginOutput, "outputModel");
        j.b(yaLoginViewModel, "viewModel");
        // Every output is reported, so an unmapped subtype always reaches the throw in getEvents.
        return true;
    }
}
