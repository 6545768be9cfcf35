/*
 * Reports analytics for the tokenize action through ReportingPresenter, which wraps the given
 * presenter and reporter. It reports only when a token was produced and mapped to a contract that
 * carries a payment type. It then supplies three events under the action name: the payment method,
 * the user's auth type and the auth token type.
 */
package ru.yandex.money.android.sdk.impl.flow

import ru.yandex.money.android.sdk.impl.contract.ContractWithPaymentType
import ru.yandex.money.android.sdk.impl.format.PaymentMethodFactory
import ru.yandex.money.android.sdk.payment.tokenize.TokenOutputModel
import ru.yandex.money.android.sdk.payment.tokenize.TokenizeOutputModel

internal class TokenizeActionPresenter(
        private val getUserAuthType: () -> AuthType,
        private val getUserAuthTokenType: () -> AuthTokenType,
        presenter: (TokenizeOutputModel) -> Any,
        reporter: EventReporter
) : ReportingPresenter<TokenizeOutputModel>(presenter, reporter) {

    override val actionName: String = "actionTokenize"

    /**
     * The cast requires a TokenOutputModel, which shouldReport checks. Auth type and token type
     * are read when the events are built.
     */
    override fun getEvents(outputModel: TokenizeOutputModel, viewModel: Any): List<ReportEvent> =
            listOf(
                    PaymentMethodFactory.create((outputModel as TokenOutputModel).paymentOption),
                    getUserAuthType(),
                    getUserAuthTokenType()
            )

    /**
     * An amount change gives false, and so does a token whose view model is anything other than
     * ContractWithPaymentType.
     */
    override fun shouldReport(
            outputModel: TokenizeOutputModel,
            viewModel: Any
    ): Boolean = outputModel is TokenOutputModel && viewModel is ContractWithPaymentType
}
