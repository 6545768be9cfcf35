package ru.yandex.money.android.sdk.impl.format;

/**
 * Stateless, so the single INSTANCE is shared.
 */
final class FormEntryFormatter extends a.d.b.k implements a.d.a.b {
    public static final FormEntryFormatter INSTANCE = new FormEntryFormatter();

    FormEntryFormatter() {
        super(1);
    }

    @Override
    public final Object a(Object entry) {
        a.j pair = (a.j) entry;
        String key = (String) pair.c();
        Object value = pair.d();
        // Values use their string form, so a null value becomes the text "null".
        return key + "=" + value;
    }
}
