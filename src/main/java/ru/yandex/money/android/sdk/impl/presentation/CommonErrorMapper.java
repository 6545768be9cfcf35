/*
 * Turns an exception into user-facing text by passing it to the wrapped presenter, but only for
 * non-API exceptions and for API errors coded internal server error or unknown; any other API
 * error is rethrown as an IllegalStateException.
 */
package ru.yandex.money.android.sdk.impl.presentation;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import ru.yandex.money.android.sdk.ui.ErrorCode;
import ru.yandex.money.android.sdk.impl.ApiMethodException;

public final class CommonErrorMapper implements Function1<Exception, CharSequence> {

    private final Function1<Exception, CharSequence> errorPresenter;

    public CommonErrorMapper(Function1<? super Exception, ? extends CharSequence> commonErrorPresenter) {
        this.errorPresenter = (Function1<Exception, CharSequence>) commonErrorPresenter;
    }

    @Override
    public CharSequence invoke(Exception e) {
        Intrinsics.checkParameterIsNotNull(e, "e");
        // API errors are only expected here when they are server-side or unknown failures
        boolean isErrorExpected = (e instanceof ApiMethodException)
                && (((ApiMethodException) e).error.errorCode == ErrorCode.INTERNAL_SERVER_ERROR
                || ((ApiMethodException) e).error.errorCode == ErrorCode.UNKNOWN);
        // Example: an IOException goes straight to the presenter, while an ApiMethodException with
        // any other code reaches the throw below, which carries the original's toString as its
        // message.
        if (isErrorExpected || !(e instanceof ApiMethodException)) {
            return errorPresenter.invoke(e);
        }
        throw new IllegalStateException(e.toString());
    }
}
