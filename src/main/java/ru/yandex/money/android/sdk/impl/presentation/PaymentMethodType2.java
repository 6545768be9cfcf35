/*
 * Maps string identifiers to payment method kinds, and falls back to UNKNOWN for any value with no
 * match.
 */
package ru.yandex.money.android.sdk.impl.presentation;

import kotlin.jvm.internal.Intrinsics;

public enum PaymentMethodType2 {
    WALLET("wallet"), LINKED_BANK_CARD("linked_bank_card"), UNKNOWN("unknown");

    public static final Companion Companion = new Companion();
    final String type;

    private PaymentMethodType2(String type) {
        this.type = type;
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * Scans values in declaration order and stops at the first equal identifier; a null or an
         * unmatched string such as "card" yields UNKNOWN.
         */
        public static PaymentMethodType2 fromValue(String value) {
            PaymentMethodType2 result = null;
            for (PaymentMethodType2 type : PaymentMethodType2.values()) {
                if (Intrinsics.areEqual(type.type, value)) {
                    result = type;
                    break;
                }
            }
            return result != null ? result : PaymentMethodType2.UNKNOWN;
        }
    }
}
