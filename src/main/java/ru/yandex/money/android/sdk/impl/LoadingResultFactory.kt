/*
 * Ignores its input and returns a new LoadingResult on each call.
 */
package ru.yandex.money.android.sdk.impl

import ru.yandex.money.android.sdk.impl.logout.LoadingResult

object LoadingResultFactory: (Unit) -> Any {
    override fun invoke(unit: Unit): Any {
        return LoadingResult()
    }
}
