// Stand-in for the payment SDK's screen states and view models that its presenters check.
package ru.yandex.money.android.sdk.impl.viewmodel

sealed class ErrorViewModel

class ErrorMessageViewModel(val message: CharSequence) : ErrorViewModel()

class SilentErrorViewModel : ErrorViewModel()
