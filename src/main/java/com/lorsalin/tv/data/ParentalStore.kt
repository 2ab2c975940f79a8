package com.lorsalin.tv.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import java.security.MessageDigest
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * Parental Lock ka local (device) PIN storage.
 *
 * Ye 100% LOCAL rehta hai (server pe nahi). Sirf SHA-256 hash save hota hai —
 * asli PIN kabhi disk pe nahi jaata.
 */
object ParentalStore {

    /**
     * Renaming this key orphans PINs saved under the old name.
     */
    private val PIN_HASH = stringPreferencesKey("parental_pin_hash")

    /** Reactive: PIN set hai ya nahi. */
    fun pinSetFlow(context: Context): Flow<Boolean> =
        context.parentalStore.data.map { it[PIN_HASH] != null }

    suspend fun isPinSet(context: Context): Boolean =
        pinSetFlow(context).first()

    /** Naya PIN set/replace karo (hash save hoga). */
    suspend fun setPin(context: Context, pin: String) {
        context.parentalStore.edit { it[PIN_HASH] = sha256Hex(pin) }
    }

    /** Saved PIN hata do. */
    suspend fun clearPin(context: Context) {
        context.parentalStore.edit { it.remove(PIN_HASH) }
    }

    /** Sahi PIN hai ya nahi. */
    suspend fun checkPin(context: Context, pin: String): Boolean {
        // With no saved hash the answer is always false, so no PIN passes before one is set.
        val saved = context.parentalStore.data.map { it[PIN_HASH] }.first() ?: return false
        return saved == sha256Hex(pin)
    }

    private fun sha256Hex(input: String): String {
        val md = MessageDigest.getInstance("SHA-256")
        val bytes = md.digest(input.toByteArray(Charsets.UTF_8))
        // Masking with 0xff turns a signed byte into 0..255, so -1 becomes "ff". The 32 digest
        // bytes give 64 lowercase hex characters.
        return bytes.joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }
}
