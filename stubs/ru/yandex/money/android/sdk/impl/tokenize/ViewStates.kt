// Stand-in for the card-form screen states.
package ru.yandex.money.android.sdk.impl.tokenize

class BankCardViewState

class LinkedCardViewState
