// Stand-in for the payment SDK's payment-confirmation use cases: the token gateway and the
// outputs the payment-auth handlers present.
package ru.yandex.money.android.sdk.paymentAuth

import ru.yandex.money.android.sdk.ui.AuthType

interface PaymentAuthTokenGateway {
    var token: String?
    val isEnabled: Boolean
    fun reset()
}

sealed class ProcessPaymentAuthOutputModel

class ProcessAuthSuccessOutput : ProcessPaymentAuthOutputModel()

class ProcessAuthRetryOutput : ProcessPaymentAuthOutputModel()

/** How the payment is confirmed, and the seconds before a new code may be asked for. */
class AuthTypeState(val type: AuthType, val retry: Int)

class RequestPaymentAuthOutputModel(val authTypeState: AuthTypeState)

class SmsSessionRetryOutputModel(val authTypeState: AuthTypeState)
