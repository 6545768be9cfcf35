/*
 * Ignores its input and returns a new SuccessResult on each call.
 */
package ru.yandex.money.android.sdk.impl

import ru.yandex.money.android.sdk.impl.logout.SuccessResult

object SuccessResultFactory: (Unit) -> Any {
    override fun invoke(unit: Unit): Any {
        return SuccessResult()
    }
}
