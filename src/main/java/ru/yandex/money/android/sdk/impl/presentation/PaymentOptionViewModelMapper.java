/*
 * Builds a row model from a payment option. The icon, title and extra info come from the payment
 * method factory, and the amount comes from the amount formatter with a bold span applied. Logout
 * is offered only for wallet options.
 */
package ru.yandex.money.android.sdk.impl.presentation;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;

import kotlin.jvm.functions.Function1;

import ru.yandex.money.android.sdk.ui.PaymentOption;
import ru.yandex.money.android.sdk.ui.Wallet;
import ru.yandex.money.android.sdk.impl.format.AmountFormatter;
import ru.yandex.money.android.sdk.impl.format.PaymentMethodFactory;

public final class PaymentOptionViewModelMapper implements Function1<PaymentOption, PaymentOptionViewModel> {

    private final Context context;

    public PaymentOptionViewModelMapper(Context context) {
        // Keeps the application context, so the mapper does not hold on to a caller's
        // shorter-lived Context such as an Activity.
        this.context = context.getApplicationContext();
    }

    @Override
    public PaymentOptionViewModel invoke(PaymentOption paymentOption) {
        return map(paymentOption);
    }

    public PaymentOptionViewModel map(PaymentOption paymentOption) {
        int optionId = paymentOption.getId();
        Drawable icon = PaymentMethodFactory.getIcon(paymentOption, context);
        CharSequence name = PaymentMethodFactory.getTitle(paymentOption, context);

        CharSequence amount = AmountFormatter.formatAmount(paymentOption.getAmount());
        // When the formatter already returns a Spannable, the span is added to that same object;
        // otherwise the text is first copied into a builder, which then receives the span.
        Spannable boldAmount = amount instanceof Spannable
                ? (Spannable) amount
                : new SpannableStringBuilder(amount);
        // Bold everything except the last two characters
        boldAmount.setSpan(new StyleSpan(Typeface.BOLD), 0, boldAmount.length() - 2,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        CharSequence additionalInfo = PaymentMethodFactory.getAdditionalInfo(paymentOption);
        boolean canLogout = paymentOption instanceof Wallet;
        return new PaymentOptionViewModel(optionId, icon, name, boldAmount, additionalInfo,
                canLogout);
    }
}
