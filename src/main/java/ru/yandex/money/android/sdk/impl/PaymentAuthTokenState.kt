/*
 * Token state that starts with a fixed token and is always enabled; reset() sets the token to
 * null.
 */
package ru.yandex.money.android.sdk.impl

import ru.yandex.money.android.sdk.paymentAuth.PaymentAuthTokenGateway

internal class PaymentAuthTokenState: PaymentAuthTokenGateway {
    override var token: String? = "paymentAuthToken"
    override val isEnabled: Boolean = true

    override fun reset() {
        token = null
    }

}
