package ru.yandex.money.android.sdk.impl.logout;

import a.d.a.a_2;
import a.d.b.j;
import a.p;

import ru.yandex.money.android.sdk.checkout.UserGateway;
import ru.yandex.money.android.sdk.login.AuthTokenGateway;
import ru.yandex.money.android.sdk.logout.LogoutAction;
import ru.yandex.money.android.sdk.paymentauth.PaymentAuthTokenGateway;
import ru.yandex.money.android.sdk.ui.AnonymousUser;
import ru.yandex.money.android.sdk.ui.CurrentUser;

/**
 * Logs the user out: clears both stored tokens, switches to the anonymous user, then runs the
 * key-removal callback.
 */
public final class LogoutInteractor implements LogoutAction {

    private final UserGateway userGateway;
    private final AuthTokenGateway authTokenGateway;
    private final PaymentAuthTokenGateway paymentAuthTokenGateway;
    private final a_2<p> removeKeys;

    public LogoutInteractor(UserGateway userGateway,
                            AuthTokenGateway authTokenGateway,
                            PaymentAuthTokenGateway paymentAuthTokenGateway,
                            a_2<p> removeKeys) {
        j.b(userGateway, "currentUserGateway");
        j.b(authTokenGateway, "userAuthTokenGateway");
        j.b(paymentAuthTokenGateway, "paymentAuthTokenGateway");
        j.b(removeKeys, "removeKeys");
        this.userGateway = userGateway;
        this.authTokenGateway = authTokenGateway;
        this.paymentAuthTokenGateway = paymentAuthTokenGateway;
        this.removeKeys = removeKeys;
    }

    @Override
    public final void logout() {
        // Steps run in this fixed order. If one throws, the later ones are skipped, which leaves a
        // partial logout.
        authTokenGateway.setAuthToken(null);
        paymentAuthTokenGateway.setAuthToken(null);
        userGateway.setUser((CurrentUser) AnonymousUser.INSTANCE);
        // Key removal runs last, only after both tokens are gone and the user is anonymous.
        removeKeys.a();
    }
}
