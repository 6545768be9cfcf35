/*
 * Holds the current user for the user gateway; it starts as a SimpleUser named "testUser" and can
 * be reassigned.
 */
package ru.yandex.money.android.sdk.impl

import ru.yandex.money.android.sdk.auth.UserGateway
import ru.yandex.money.android.sdk.ui.SimpleUser
import ru.yandex.money.android.sdk.ui.UserInfo

internal class AuthUserHolder: UserGateway {
    override var user: UserInfo =
        SimpleUser(
            "testUser"
        )
}
