/*
 * Discards its input and returns the contract model with an empty payment-auth view model; it does
 * not touch the stored payment-auth form.
 */
package ru.yandex.money.android.sdk.impl

import ru.yandex.money.android.sdk.impl.contract.ContractEmptyViewModel
import ru.yandex.money.android.sdk.impl.contract.ContractViewModel

internal class EmptyOutputHandler(
    private val contract: ContractViewModel
): (Unit) -> Any {
    override fun invoke(unit: Unit): Any {
        val contractModel = contract.contract
        return contractModel.withPaymentAuth(
            ContractEmptyViewModel()
        )
    }
}
