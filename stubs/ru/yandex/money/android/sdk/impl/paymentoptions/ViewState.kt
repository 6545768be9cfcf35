// Stand-in for the payment-options screen states.
package ru.yandex.money.android.sdk.impl.paymentoptions

open class ViewState

object EmptyViewState : ViewState()
