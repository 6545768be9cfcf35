/*
 * Builds the first payment-auth form for the auth type a request returned. It stores that form in
 * contract.paymentAuthForm and returns the contract model with the form set.
 * ProcessAuthResultHandler later reads the stored form to add an error, so this handler must run
 * before it.
 */
package ru.yandex.money.android.sdk.impl

import ru.yandex.money.android.sdk.impl.contract.ContractViewModel
import ru.yandex.money.android.sdk.impl.contract.PaymentAuthFormNoRetryViewModel
import ru.yandex.money.android.sdk.impl.contract.PaymentAuthFormRetryViewModel
import ru.yandex.money.android.sdk.impl.format.AuthHints
import ru.yandex.money.android.sdk.paymentAuth.RequestPaymentAuthOutputModel
import ru.yandex.money.android.sdk.ui.AuthType

internal class RequestAuthResultHandler(
    private val contract: ContractViewModel
): (RequestPaymentAuthOutputModel) -> Any {
    override fun invoke(model: RequestPaymentAuthOutputModel): Any {
        val contractModel = contract.contract
        val form =
            when(model.authTypeState.type) {
                // Only SMS and PUSH carry the retry value from the auth state. Every other type
                // gets a form without retry. Both kinds start with no error.
                AuthType.SMS, AuthType.PUSH ->
                    PaymentAuthFormRetryViewModel(
                        hint = AuthHints.getAuthHint(model.authTypeState.type, contract.context),
                        error = null,
                        retry = model.authTypeState.retry
                    )
                else ->
                    PaymentAuthFormNoRetryViewModel(
                        hint = AuthHints.getAuthHint(model.authTypeState.type, contract.context),
                        error = null
                    )
            }
        // Storing the form lets later handlers keep its hint and retry when they show an error.
        contract.paymentAuthForm = form
        return contractModel.withPaymentAuth(form)
    }
}
