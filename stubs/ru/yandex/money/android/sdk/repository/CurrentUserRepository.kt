// Stand-in for the payment SDK's current-user repository.
package ru.yandex.money.android.sdk.repository

import ru.yandex.money.android.sdk.ui.CurrentUser

interface CurrentUserRepository {
    var currentUser: CurrentUser
}
