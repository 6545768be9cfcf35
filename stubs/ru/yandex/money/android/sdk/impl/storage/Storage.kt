// Stand-in for the payment SDK's storage: preferences, a key store kept in a file, and caches.
package ru.yandex.money.android.sdk.impl.storage

import android.content.SharedPreferences
import java.io.File
import java.security.KeyStore

class PreferencesHolder(val preferences: SharedPreferences)

class KeyStoreStorage(val keyStore: KeyStore, private val file: File, private val password: CharArray) {
    fun save() = file.outputStream().use { keyStore.store(it, password) }
}

/** A value kept in memory until reset. */
open class ValueCache {
    var value: Any? = null

    fun reset() {
        value = null
    }
}

class StateCache : ValueCache()
