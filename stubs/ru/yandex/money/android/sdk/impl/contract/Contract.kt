// Stand-in for the payment SDK's contract screen models: what the payment-auth handlers and the
// tokenize mapper read and build.
package ru.yandex.money.android.sdk.impl.contract

import android.content.Context
import ru.yandex.money.android.sdk.Amount
import ru.yandex.money.android.sdk.PaymentMethodType

/** The contract being shown: its amount and its payment-auth part. */
data class Contract(val amount: Amount?, val paymentAuth: Any? = null) {
    fun withPaymentAuth(paymentAuth: Any): Any = copy(paymentAuth = paymentAuth)

    fun handleAction(action: AmountChangedAction): ContractViewModel =
        ContractViewModel().also { it.contract = copy(amount = action.amount) }
}

/** The contract screen's state; the payment-auth handlers keep its last form here. */
open class ContractViewModel {
    lateinit var contract: Contract
    lateinit var context: Context
    lateinit var paymentAuthForm: PaymentAuthForm
}

class ContractPresenter(val contract: Contract)

class ContractWithPaymentType(val paymentToken: String, val paymentMethodType: PaymentMethodType) : ContractViewModel()

/** The form that asks for a payment confirmation code. */
sealed class PaymentAuthForm(val hint: CharSequence, val error: CharSequence?)

class PaymentAuthFormRetryViewModel(hint: CharSequence, error: CharSequence?, val retry: Int) : PaymentAuthForm(hint, error)

class PaymentAuthFormNoRetryViewModel(hint: CharSequence, error: CharSequence?) : PaymentAuthForm(hint, error)

class PaymentAuthSuccessViewModel

class ContractEmptyViewModel

class AmountChangedAction(val amount: Amount)

object UnitResult
