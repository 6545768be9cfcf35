/*
 * A reusable one-argument function that renders a key-value Pair as key=value using the value's
 * string form, so (amount, 10) becomes amount=10 and a null value becomes key=null.
 * ApiRequestExecutor uses it to join form-encoded bodies.
 */
package ru.yandex.money.android.sdk.impl.format;

import kotlin.Pair;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class FormEntryFormatter extends Lambda implements Function1 {
    public static final FormEntryFormatter INSTANCE = new FormEntryFormatter();

    FormEntryFormatter() {
        super(1);
    }

    @Override
    public final Object invoke(Object entry) {
        Pair pair = (Pair) entry;
        String key = (String) pair.getFirst();
        Object value = pair.getSecond();
        return key + "=" + value;
    }
}
