/*
 * Reports the "screenError" screen for exceptions passed to its presenter, but only when the
 * exception is a PaymentException. The event list is built at report time from two suppliers. The
 * auth type is always included, and the tokenize scheme follows it when its supplier returns a
 * non-null value. The type parameter T only carries the presenter's result type.
 */
package ru.yandex.money.android.sdk.impl.flow;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.CollectionsKt;

import java.util.List;

import ru.yandex.money.android.sdk.ui.PaymentException;

public final class ErrorScreenAction<T> extends ReportingPresenter {

    private final Function0<AuthType> getAuthType;
    private final Function0<TokenizeScheme> getTokenizeScheme;
    private final String actionName;

    public ErrorScreenAction(Function0<? extends AuthType> getAuthType,
                             Function0<? extends TokenizeScheme> getTokenizeScheme,
                             Function1<? super Exception, ? extends T> presenter,
                             EventReporter eventReporter) {
        super(presenter, eventReporter);
        Intrinsics.checkParameterIsNotNull(getAuthType, "getAuthType");
        Intrinsics.checkParameterIsNotNull(getTokenizeScheme, "getTokenizeScheme");
        Intrinsics.checkParameterIsNotNull(presenter, "presenter");
        Intrinsics.checkParameterIsNotNull(eventReporter, "reporter");
        this.getAuthType = (Function0<AuthType>) getAuthType;
        // Both suppliers are kept rather than their values, so each report reads the current auth
        // type and scheme.
        this.getTokenizeScheme = (Function0<TokenizeScheme>) getTokenizeScheme;
        this.actionName = "screenError";
    }

    @Override
    public final List getEvents(Object outputModel, Object viewModel) {
        Intrinsics.checkParameterIsNotNull((Exception) outputModel, "outputModel");
        TokenizeScheme tokenizeScheme = getTokenizeScheme.invoke();
        // The scheme supplier may yield null. With a scheme the list is [authType, scheme];
        // without one it is just [authType]. The scheme supplier is invoked once and its result is
        // reused.
        if (tokenizeScheme != null) {
            return CollectionsKt.listOf(new ReportEvent[]{getAuthType.invoke(), tokenizeScheme});
        }
        return CollectionsKt.listOf(getAuthType.invoke());
    }

    @Override
    protected final String getActionName() {
        return this.actionName;
    }

    @Override
    public final boolean shouldReport(Object outputModel, Object viewModel) {
        Exception exception = (Exception) outputModel;
        Intrinsics.checkParameterIsNotNull(exception, "outputModel");
        // Subclasses of PaymentException also pass; any other exception type is not reported.
        return exception instanceof PaymentException;
    }
}
