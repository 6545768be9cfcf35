package ru.yandex.money.android.sdk.impl.format

import android.content.SharedPreferences

/**
 * Saves [key] value [value] to the SharedPreferences.
 *
 * @param key preference name
 * @param value preference value
 */
fun <T> SharedPreferences.putPreference(key: String, value: T?) {
    with(edit()) {
        when (value) {
            is Boolean -> putBoolean(key, value)
            is Float -> putFloat(key, value)
            is Int -> putInt(key, value)
            is Long -> putLong(key, value)
            is Set<*> -> {
                // The cast is unchecked, so elements are not verified as strings here.
                @Suppress("UNCHECKED_CAST")
                putStringSet(key, value as Set<String>)
            }
            is String -> putString(key, value)
            // A null value removes the key instead of storing anything.
            null -> remove(key)
        }
        // Types matching no branch, such as Double, store nothing, yet apply still runs.
        apply()
    }
}
