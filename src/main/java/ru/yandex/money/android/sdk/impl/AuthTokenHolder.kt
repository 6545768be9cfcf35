/*
 * Holds a nullable authentication token that starts with a preset value until the gateway setter
 * replaces it.
 */
package ru.yandex.money.android.sdk.impl

import ru.yandex.money.android.sdk.gateway.AuthTokenGateway

class AuthTokenHolder internal constructor() : AuthTokenGateway {

    private var authToken: String? = "userAuthToken"

    override fun setAuthToken(token: String?) {
        authToken = token
    }

}
