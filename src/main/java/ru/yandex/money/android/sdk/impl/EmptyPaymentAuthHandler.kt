/*
 * Ignores its argument and returns the contract's model with an empty payment-auth view model in
 * place, leaving contract.paymentAuthForm as it was.
 */
package ru.yandex.money.android.sdk.impl

import ru.yandex.money.android.sdk.impl.contract.ContractEmptyViewModel
import ru.yandex.money.android.sdk.impl.contract.ContractViewModel

internal class EmptyPaymentAuthHandler(val contract: ContractViewModel) : (Unit) -> Any  {
    override fun invoke(it: Unit): Any {
        val contractModel = contract.contract
        return contractModel.withPaymentAuth(
            ContractEmptyViewModel()
        )
    }
}
