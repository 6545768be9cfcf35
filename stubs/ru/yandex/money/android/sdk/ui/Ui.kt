// Stand-in for the payment SDK's ui package: payment options, users, auth types, error types.
package ru.yandex.money.android.sdk.ui

import ru.yandex.money.android.sdk.Amount

/** Ways a payment can be confirmed. */
enum class AuthType { SMS, PUSH, TOTP, SECURE_PASSWORD, EMERGENCY }

/** A way to pay, offered with the amount it would charge. */
sealed class PaymentOption(val id: Int, val amount: Amount)

/** A Yandex.Money payment without a signed-in wallet. */
open class YandexMoneyMethod(id: Int, amount: Amount) : PaymentOption(id, amount)

/** A signed-in wallet: it can log out. */
class Wallet(id: Int, amount: Amount, val walletId: String) : YandexMoneyMethod(id, amount)

class BankCardMethod(id: Int, amount: Amount) : PaymentOption(id, amount)

class GooglePayMethod(id: Int, amount: Amount) : PaymentOption(id, amount)

class SberbankMethod(id: Int, amount: Amount) : PaymentOption(id, amount)

/** Whoever uses the checkout. */
interface UserInfo

class SimpleUser(val name: String) : UserInfo

/** The user the checkout remembers: nobody, or a signed-in user by name. */
sealed class CurrentUser : UserInfo

object AnonymousUser : CurrentUser()

class AuthorizedUser(@JvmField val userName: String?) : CurrentUser()

enum class ErrorCode { INTERNAL_SERVER_ERROR, UNKNOWN }

open class NetworkException(message: String? = null) : Exception(message)

open class PaymentException(message: String? = null) : Exception(message)

/** An error the user is not shown. */
open class SilentException(message: String? = null) : Exception(message)
