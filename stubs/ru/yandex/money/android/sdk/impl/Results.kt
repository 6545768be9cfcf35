// Stand-in for the payment SDK's result types: logout outcomes and the empty result.
package ru.yandex.money.android.sdk.impl.logout

abstract class Outcome(@Suppress("UNUSED_PARAMETER") b: Byte)

class LoadingResult : Outcome(0)

class SuccessResult : Outcome(0)
