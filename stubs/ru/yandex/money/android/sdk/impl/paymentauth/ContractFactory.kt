// Stand-in for the payment-auth screen's view model.
package ru.yandex.money.android.sdk.impl.paymentauth

class ContractFactory
