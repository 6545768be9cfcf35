/*
 * Turns an exception into a LogoutFailure carrying whatever the CommonErrorMapper returns for it.
 */
package ru.yandex.money.android.sdk.impl

import ru.yandex.money.android.sdk.impl.logout.LogoutFailure
import ru.yandex.money.android.sdk.impl.presentation.CommonErrorMapper

internal class ExceptionResultMapper(private val mapper: CommonErrorMapper): (Exception) -> Any {

    override fun invoke(exception: Exception) = LogoutFailure(mapper(exception))

}
