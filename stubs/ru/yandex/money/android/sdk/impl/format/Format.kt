// Stand-in for the payment SDK's formatting helpers: the rouble sign and payment-method texts.
package ru.yandex.money.android.sdk.impl.format

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.text.SpannableStringBuilder
import ru.yandex.money.android.sdk.impl.flow.TokenizeScheme
import ru.yandex.money.android.sdk.ui.BankCardMethod
import ru.yandex.money.android.sdk.ui.GooglePayMethod
import ru.yandex.money.android.sdk.ui.PaymentOption
import ru.yandex.money.android.sdk.ui.SberbankMethod
import ru.yandex.money.android.sdk.ui.Wallet
import ru.yandex.money.android.sdk.ui.YandexMoneyMethod

object RoubleSpans {
    @JvmStatic
    fun appendRoubleSpan(builder: SpannableStringBuilder): SpannableStringBuilder = builder.append('\u20BD')
}

object PaymentMethodFactory {
    /** A plain placeholder: one colour per kind of method. */
    @JvmStatic
    fun getIcon(option: PaymentOption, context: Context): Drawable = ColorDrawable(
        when (option) {
            is YandexMoneyMethod -> Color.rgb(0xFF, 0xCC, 0x00)
            is BankCardMethod -> Color.rgb(0x21, 0x96, 0xF3)
            is GooglePayMethod -> Color.rgb(0x42, 0x42, 0x42)
            is SberbankMethod -> Color.rgb(0x21, 0xA0, 0x38)
        })

    @JvmStatic
    fun getTitle(option: PaymentOption, context: Context): CharSequence = when (option) {
        is YandexMoneyMethod -> "Яндекс.Деньги"
        is BankCardMethod -> "Банковская карта"
        is GooglePayMethod -> "Google Pay"
        is SberbankMethod -> "Сбербанк Онлайн"
    }

    @JvmStatic
    fun getAdditionalInfo(option: PaymentOption): CharSequence = if (option is Wallet) option.walletId else ""

    @JvmStatic
    fun create(option: PaymentOption) = TokenizeScheme(
        when (option) {
            is YandexMoneyMethod -> "wallet"
            is BankCardMethod -> "bank-card"
            is GooglePayMethod -> "google-pay"
            is SberbankMethod -> "sberbank"
        })
}
