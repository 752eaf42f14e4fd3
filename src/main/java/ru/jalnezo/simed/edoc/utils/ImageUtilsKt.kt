@file:JvmName("ImageUtilsKt")

package ru.jalnezo.simed.edoc.utils

/**
 * Compares each char code cut to a byte, so only ASCII prefixes match reliably.
 */
fun ByteArray.startsWith(prefix: String): Boolean {
    if (prefix.length > this.size) {
        return false
    }
    for (i in prefix.indices) {
        if (this[i] != prefix[i].code.toByte()) {
            return false
        }
    }

    return true
}
