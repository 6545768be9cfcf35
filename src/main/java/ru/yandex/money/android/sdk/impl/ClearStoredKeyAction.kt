/*
 * Clears one stored key: it removes a preference entry, deletes an alias from the key store, saves
 * the store, then resets both caches.
 */
package ru.yandex.money.android.sdk.impl

import ru.yandex.money.android.sdk.impl.storage.KeyStoreStorage
import ru.yandex.money.android.sdk.impl.storage.PreferencesHolder
import ru.yandex.money.android.sdk.impl.storage.StateCache
import ru.yandex.money.android.sdk.impl.storage.ValueCache

internal class ClearStoredKeyAction(
    private val holder: PreferencesHolder,
    private val preferenceKey: String,
    private val lazyStore: Lazy<KeyStoreStorage>,
    private val keyAlias: String,
    private val valueCache: ValueCache,
    private val stateCache: StateCache
): () -> Unit {
    override fun invoke(){
        // The preference entry goes first; if the key store step throws, the caches are never
        // reset.
        val prefs = holder.preferences
        with(prefs.edit()) {
            remove(preferenceKey)
            apply()
        }
        // Reading the Lazy value is what builds the key store, so this step never runs before the
        // first call.
        val store = lazyStore.value
        store.keyStore.deleteEntry(keyAlias)
        store.save()
        valueCache.reset()
        stateCache.reset()
    }
}
