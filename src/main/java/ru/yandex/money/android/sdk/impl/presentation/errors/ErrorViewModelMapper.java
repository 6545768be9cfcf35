/*
 * Converts an exception into an error view model. Silent exceptions become a silent model with no
 * text, and every other exception becomes a message model whose text comes from the injected
 * presenter.
 */
package ru.yandex.money.android.sdk.impl.presentation.errors;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import ru.yandex.money.android.sdk.impl.viewmodel.ErrorMessageViewModel;
import ru.yandex.money.android.sdk.impl.viewmodel.ErrorViewModel;
import ru.yandex.money.android.sdk.impl.viewmodel.SilentErrorViewModel;
import ru.yandex.money.android.sdk.ui.SilentException;

public final class ErrorViewModelMapper implements Function1<Exception, ErrorViewModel> {

    private final Function1<Exception, CharSequence> errorPresenter;

    public ErrorViewModelMapper(Function1<? super Exception, ? extends CharSequence>
                                        errorPresenter) {
        this.errorPresenter = (Function1<Exception, CharSequence>) errorPresenter;
    }

    @Override
    public ErrorViewModel invoke(Exception e) {
        Intrinsics.checkParameterIsNotNull(e, "e");
        // The presenter is not called for silent exceptions, so it never sees them; any exception
        // the presenter throws propagates to the caller.
        if (e instanceof SilentException) {
            return new SilentErrorViewModel();
        } else {
            return new ErrorMessageViewModel(errorPresenter.invoke(e));
        }
    }

}
