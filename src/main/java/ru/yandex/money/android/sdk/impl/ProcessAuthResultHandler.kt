/*
 * Turns the outcome of a payment-auth check into the contract model's next payment-auth view.
 * Success gives a success view. A retry outcome rebuilds the form that RequestAuthResultHandler or
 * SmsRetryHandler last stored in contract.paymentAuthForm, adding the wrong-passcode text. This
 * handler reads that stored form but never writes it back, so the stored form keeps its null
 * error.
 */
package ru.yandex.money.android.sdk.impl

import ru.yandex.money.android.sdk.R
import ru.yandex.money.android.sdk.impl.contract.ContractViewModel
import ru.yandex.money.android.sdk.impl.contract.PaymentAuthFormNoRetryViewModel
import ru.yandex.money.android.sdk.impl.contract.PaymentAuthFormRetryViewModel
import ru.yandex.money.android.sdk.impl.contract.PaymentAuthSuccessViewModel
import ru.yandex.money.android.sdk.paymentAuth.ProcessAuthRetryOutput
import ru.yandex.money.android.sdk.paymentAuth.ProcessAuthSuccessOutput
import ru.yandex.money.android.sdk.paymentAuth.ProcessPaymentAuthOutputModel

internal class ProcessAuthResultHandler(
    private val contract: ContractViewModel
): (ProcessPaymentAuthOutputModel) -> Any {
    override fun invoke(model: ProcessPaymentAuthOutputModel): Any {
        val contractModel = contract.contract
        val paymentAuth =
            when(model) {
                is ProcessAuthSuccessOutput ->
                    PaymentAuthSuccessViewModel()
                is ProcessAuthRetryOutput -> {
                    // The stored form decides which form comes back. For example, Retry(hint = h,
                    // retry = r, error = null) becomes Retry(hint = h, retry = r, error =
                    // wrong-passcode text), and NoRetry(hint = h) keeps h and gets the same error.
                    val form = contract.paymentAuthForm
                    when(form) {
                        is PaymentAuthFormRetryViewModel ->
                            PaymentAuthFormRetryViewModel(
                                error = contract.context.getText(R.string.ym_wrong_passcode_error),
                                hint = form.hint,
                                retry = form.retry
                            )
                        is PaymentAuthFormNoRetryViewModel ->
                            PaymentAuthFormNoRetryViewModel(
                                error = contract.context.getText(R.string.ym_wrong_passcode_error),
                                hint = form.hint
                            )
                    }
                }
            }
        // The model is read before the branch and is not updated by it; the result is a copy that
        // has paymentAuth set.
        return contractModel.withPaymentAuth(paymentAuth)
    }
}
