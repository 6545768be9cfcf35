/*
 * Logs the user out by clearing both stored tokens and replacing the current user with the
 * anonymous user. It then runs the supplied key-removal callback. Each call performs all four
 * steps in the same order, with no check of the current state.
 */
package ru.yandex.money.android.sdk.impl.logout;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.Unit;

import ru.yandex.money.android.sdk.auth.UserGateway;
import ru.yandex.money.android.sdk.gateway.AuthTokenGateway;
import ru.yandex.money.android.sdk.logout.LogoutAction;
import ru.yandex.money.android.sdk.paymentAuth.PaymentAuthTokenGateway;
import ru.yandex.money.android.sdk.ui.AnonymousUser;

public final class LogoutInteractor implements LogoutAction {

    private final UserGateway userGateway;
    private final AuthTokenGateway authTokenGateway;
    private final PaymentAuthTokenGateway paymentAuthTokenGateway;
    private final Function0<Unit> removeKeys;

    public LogoutInteractor(UserGateway userGateway,
                            AuthTokenGateway authTokenGateway,
                            PaymentAuthTokenGateway paymentAuthTokenGateway,
                            Function0<Unit> removeKeys) {
        Intrinsics.checkParameterIsNotNull(userGateway, "currentUserGateway");
        Intrinsics.checkParameterIsNotNull(authTokenGateway, "userAuthTokenGateway");
        Intrinsics.checkParameterIsNotNull(paymentAuthTokenGateway, "paymentAuthTokenGateway");
        Intrinsics.checkParameterIsNotNull(removeKeys, "removeKeys");
        this.userGateway = userGateway;
        this.authTokenGateway = authTokenGateway;
        this.paymentAuthTokenGateway = paymentAuthTokenGateway;
        this.removeKeys = removeKeys;
    }

    @Override
    public final void logout() {
        // Both tokens are set to null before the user changes, so no token remains once the user
        // is anonymous.
        authTokenGateway.setAuthToken(null);
        paymentAuthTokenGateway.setToken(null);
        // The anonymous user singleton replaces any signed-in user, rather than null.
        userGateway.setUser(AnonymousUser.INSTANCE);
        // Key removal runs last; if an earlier gateway call throws, it is skipped.
        removeKeys.invoke();
    }
}
