/*
 * After an SMS session retry, builds a retry form with the new hint and retry value and no error.
 * It stores the form in contract.paymentAuthForm, so a later wrong-passcode result copies it.
 */
package ru.yandex.money.android.sdk.impl

import ru.yandex.money.android.sdk.impl.contract.ContractViewModel
import ru.yandex.money.android.sdk.impl.contract.PaymentAuthFormRetryViewModel
import ru.yandex.money.android.sdk.impl.format.AuthHints
import ru.yandex.money.android.sdk.paymentAuth.SmsSessionRetryOutputModel

internal class SmsRetryHandler(
    private val contract: ContractViewModel
) :  (SmsSessionRetryOutputModel) -> Any {
    override fun invoke(output: SmsSessionRetryOutputModel): Any {
        val contractModel = contract.contract
        // A retry form is built whatever the auth type is; the type only selects the hint text.
        val retryForm = PaymentAuthFormRetryViewModel(
            hint = AuthHints.getAuthHint(output.authTypeState.type, contract.context),
            error = null,
            retry = output.authTypeState.retry
        )
        contract.paymentAuthForm = retryForm
        return contractModel.withPaymentAuth(retryForm)
    }
}
