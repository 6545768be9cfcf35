package ru.yandex.money.android.sdk.impl.format;

import kotlin.text.Regex;

/**
 * Проверяет, является ли строка номером телефона в формате — `+7 xxx xxx-xx-xx`
 *
 * */

public final class PhoneNumberMatcher {

    /**
     * Matches text such as "+7 123 456-78-90": spaces after the code and first group, hyphens
     * after that.
     */
    private static final Regex PHONE_PATTERN = new Regex(
            "\\+7 \\d{3} \\d{3}-\\d{2}-\\d{2}"
    );

    public static final boolean matchesPhoneNumber(CharSequence text) {
        return PHONE_PATTERN.matches(text);
    }
}
