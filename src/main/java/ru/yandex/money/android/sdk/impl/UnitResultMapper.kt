/*
 * Maps a finished step that returns Unit to the single UnitResult object, whatever its input.
 */
package ru.yandex.money.android.sdk.impl

import ru.yandex.money.android.sdk.impl.contract.UnitResult

internal object UnitResultMapper : Function1<Unit, UnitResult> {

    override fun invoke(unit: Unit): UnitResult = UnitResult

}
