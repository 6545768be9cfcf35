// Stand-in for the payment SDK's tokenize use case outputs.
package ru.yandex.money.android.sdk.payment.tokenize

import ru.yandex.money.android.sdk.Amount
import ru.yandex.money.android.sdk.ui.PaymentOption

open class TokenizeOutputModel

class TokenOutputModel(val paymentId: String, val paymentOption: PaymentOption) : TokenizeOutputModel()

class TokenizeAmountModel(val amount: Amount) : TokenizeOutputModel()
