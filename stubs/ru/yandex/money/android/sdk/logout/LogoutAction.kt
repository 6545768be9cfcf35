// Stand-in for the payment SDK's logout use case.
package ru.yandex.money.android.sdk.logout

interface LogoutAction {
    fun logout()
}
