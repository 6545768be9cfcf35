// Stand-in for the payment SDK's user gateway.
package ru.yandex.money.android.sdk.auth

import ru.yandex.money.android.sdk.ui.UserInfo

interface UserGateway {
    var user: UserInfo
}
