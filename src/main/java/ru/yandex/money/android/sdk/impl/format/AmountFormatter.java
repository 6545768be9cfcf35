/*
 * Turns an Amount into display text using the number format CurrencyUtils picks for its currency;
 * rubles additionally get a space and a ruble span from RoubleSpans, while other currencies come
 * back as the plain formatted string.
 */
package ru.yandex.money.android.sdk.impl.format;

import android.text.SpannableStringBuilder;

import ru.yandex.money.android.sdk.Amount;

public final class AmountFormatter {

    public static final CharSequence formatAmount(Amount amount) {
        String formatted = CurrencyUtils.getNumberFormat(amount.getCurrency()).format(amount.getValue());
        if (CurrencyUtils.isRuble(amount.getCurrency())) {
            return RoubleSpans.appendRoubleSpan(new SpannableStringBuilder(formatted).append(' '));
        } else {
            return formatted;
        }
    }

}
