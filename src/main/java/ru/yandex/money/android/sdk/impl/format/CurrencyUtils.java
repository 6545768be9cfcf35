/*
 * Chooses a number format by currency. Rubles get a grouped two-decimal pattern with no currency
 * symbol, and other currencies get the default locale's currency format set to that currency.
 */
package ru.yandex.money.android.sdk.impl.format;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Currency;

public final class CurrencyUtils {

    public static final Currency RUB = Currency.getInstance("RUB");

    public static final NumberFormat getNumberFormat(Currency currency) {
        if (isRuble(currency)) {
            // A new instance is made on each call. Separators follow the default locale; for
            // example, 1234.5 gives 1,234.50 in an English locale.
            return new DecimalFormat("#,##0.00");
        }
        NumberFormat currencyInstance = NumberFormat.getCurrencyInstance();
        currencyInstance.setCurrency(currency);
        return currencyInstance;
    }

    public static final boolean isRuble(Currency currency) {
        return currency.equals(RUB);
    }
}
