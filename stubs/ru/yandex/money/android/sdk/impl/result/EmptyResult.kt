// Stand-in for the payment SDK's empty result.
package ru.yandex.money.android.sdk.impl.result

object EmptyResult
