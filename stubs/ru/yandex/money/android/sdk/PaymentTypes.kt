// Stand-in for the payment SDK's public types that the bundled fragment names.
package ru.yandex.money.android.sdk

/** How a token was paid for. */
enum class PaymentMethodType { YANDEX_MONEY, BANK_CARD, GOOGLE_PAY, SBERBANK }

/** Card networks that Google Pay may offer. */
enum class GooglePayCardNetwork { AMEX, DISCOVER, JCB, VISA, MASTERCARD }
