// Stand-in for the payment SDK's auth-token gateway.
package ru.yandex.money.android.sdk.gateway

interface AuthTokenGateway {
    fun setAuthToken(token: String?)
}
