// Stand-in for the payment SDK's result types: logout outcomes and the empty result.
package ru.yandex.money.android.sdk.impl.logout

abstract class Outcome

class LoadingResult : Outcome()

class SuccessResult : Outcome()
