/*
 * Ignores its input and returns EmptyResult itself, not a new instance.
 */
package ru.yandex.money.android.sdk.impl

import ru.yandex.money.android.sdk.impl.result.EmptyResult

object NoOpResultFunction: (Unit) -> Any {
    override fun invoke(unit: Unit) = EmptyResult
}
