/*
 * Turns the tokenize step's output into a contract view model. A finished token becomes a result
 * that carries the payment id as the payment token, plus a payment method type picked from the
 * kind of payment option. An amount change is passed to the presenter's contract as an action, and
 * whatever the contract returns becomes the view model. Any other output type throws
 * IllegalArgumentException.
 */
package ru.yandex.money.android.sdk.impl

import ru.yandex.money.android.sdk.PaymentMethodType
import ru.yandex.money.android.sdk.impl.contract.AmountChangedAction
import ru.yandex.money.android.sdk.impl.contract.ContractPresenter
import ru.yandex.money.android.sdk.impl.contract.ContractViewModel
import ru.yandex.money.android.sdk.impl.contract.ContractWithPaymentType
import ru.yandex.money.android.sdk.payment.tokenize.TokenOutputModel
import ru.yandex.money.android.sdk.payment.tokenize.TokenizeAmountModel
import ru.yandex.money.android.sdk.payment.tokenize.TokenizeOutputModel
import ru.yandex.money.android.sdk.ui.BankCardMethod
import ru.yandex.money.android.sdk.ui.GooglePayMethod
import ru.yandex.money.android.sdk.ui.SberbankMethod
import ru.yandex.money.android.sdk.ui.YandexMoneyMethod

internal class TokenizeOutputMapper(
        private val presenter: ContractPresenter
) : Function1<TokenizeOutputModel, ContractViewModel> {

    /**
     * Only TokenOutputModel and TokenizeAmountModel are handled; every other subtype falls to the
     * else branch.
     */
    override fun invoke(model: TokenizeOutputModel): ContractViewModel = when (model) {
        is TokenOutputModel -> {
            // This when has no else, so the option type must be sealed: adding a new option
            // subtype fails compilation here until it gets a branch.
            val paymentMethodType = when (model.paymentOption) {
                is YandexMoneyMethod -> PaymentMethodType.YANDEX_MONEY
                is BankCardMethod -> PaymentMethodType.BANK_CARD
                is GooglePayMethod -> PaymentMethodType.GOOGLE_PAY
                is SberbankMethod -> PaymentMethodType.SBERBANK
            }
            ContractWithPaymentType(
                    paymentToken = model.paymentId,
                    paymentMethodType = paymentMethodType
            )
        }
        is TokenizeAmountModel -> presenter.contract.handleAction(AmountChangedAction(model.amount))
        else -> throw IllegalArgumentException("model not allowed: $model")
    }
}
