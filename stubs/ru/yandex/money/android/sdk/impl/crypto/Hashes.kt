// Stand-in for the payment SDK's hashing.
package ru.yandex.money.android.sdk.impl.crypto

import java.security.MessageDigest

object Hashes {
    @JvmStatic
    fun hash(bytes: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(bytes)
}
