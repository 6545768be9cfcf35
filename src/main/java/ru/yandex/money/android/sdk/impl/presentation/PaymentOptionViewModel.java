/*
 * Immutable holder for what one payment option row shows: its id, icon, title, formatted amount,
 * extra info, and whether logout is offered. Equality, hashing and the text form all cover all six
 * fields.
 */
package ru.yandex.money.android.sdk.impl.presentation;

import kotlin.jvm.internal.Intrinsics;

import android.graphics.drawable.Drawable;

public final class PaymentOptionViewModel {
    public final int optionId;
    public final Drawable icon;
    public final CharSequence name;
    public final CharSequence amount;
    public final CharSequence additionalInfo;
    public final boolean canLogout;

    public PaymentOptionViewModel(int optionId, Drawable icon,
                                  CharSequence name,
                                  CharSequence amount,
                                  CharSequence additionalInfo, boolean canLogout) {
        this.optionId = optionId;
        this.icon = icon;
        this.name = name;
        this.amount = amount;
        this.additionalInfo = additionalInfo;
        this.canLogout = canLogout;
    }

    /**
     * Two models are equal only when every field matches; nullable fields use null-aware equality,
     * so two nulls count as equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (!(o instanceof PaymentOptionViewModel)) {
            return false;
        }

        PaymentOptionViewModel that = (PaymentOptionViewModel) o;

        return optionId == that.optionId
                && Intrinsics.areEqual(icon, that.icon)
                && Intrinsics.areEqual(name, that.name)
                && Intrinsics.areEqual(amount, that.amount)
                && Intrinsics.areEqual(additionalInfo, that.additionalInfo)
                && canLogout == that.canLogout;
    }

    @Override
    public int hashCode() {
        // Folds the fields in declaration order with a multiplier of 31, and a null adds 0; for
        // example, optionId 3, all references null and canLogout true give 3, 93, 2883, 89373,
        // 2770563, then 85887454.
        int result = optionId;
        result = 31 * result + (icon != null ? icon.hashCode() : 0);
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (amount != null ? amount.hashCode() : 0);
        result = 31 * result + (additionalInfo != null ? additionalInfo.hashCode() : 0);
        result = 31 * result + (canLogout ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        // Lists the fields in constructor order; the icon and text fields print through their own
        // toString.
        return "PaymentOptionViewModel(" +
                "optionId=" + optionId +
                ", icon=" + icon +
                ", name=" + name +
                ", amount=" + amount +
                ", additionalInfo=" + additionalInfo +
                ", canLogout=" + canLogout +
                ")";
    }
}
