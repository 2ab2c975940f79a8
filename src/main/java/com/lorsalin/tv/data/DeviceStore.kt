package com.lorsalin.tv.data

import android.content.Context
import android.media.MediaDrm
import android.provider.Settings

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore

import java.security.SecureRandom
import java.util.UUID

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/** The device identity's own DataStore. */
private val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "uzair_device")

/**
 * Durable device identity for one install.
 *
 * The identity (device id + a 6-digit device key) is derived deterministically from a stable
 * hardware fingerprint when one is available, so the same device produces the same identity.
 * The fingerprint is cached in the same DataStore. When no fingerprint source is usable, a
 * random identity is generated and persisted instead.
 */
class DeviceStore(private val context: Context) {

    private val deviceIdKey = stringPreferencesKey("device_id")
    private val deviceKeyKey = stringPreferencesKey("device_key")
    private val fingerprintKey = stringPreferencesKey("device_fingerprint")
    private val identitySourceKey = stringPreferencesKey("identity_source")

    val deviceId: Flow<String?> = context.dataStore.data.map { it[deviceIdKey] }

    /** 6-digit device key. */
    val deviceKey: Flow<String?> = context.dataStore.data.map { it[deviceKeyKey] }

    /**
     * Returns the identity for this device. A stored identity is returned as is; otherwise it is
     * derived from the hardware fingerprint, or generated randomly if no fingerprint is available,
     * and stored.
     */
    suspend fun getOrCreateIdentity(): DeviceIdentity {
        val prefs = context.dataStore.data.first()
        val existingId = prefs[deviceIdKey]
        val existingKey = prefs[deviceKeyKey]
        // Computed even when an identity is already stored, so an identity saved without a
        // fingerprint gets one filled in once a source becomes usable.
        val fingerprint = getOrComputeFingerprint(prefs[fingerprintKey])

        // Fast path: both already stored.
        if (existingId != null && existingKey != null) {
            // Identities saved before a source was recorded are labelled "stored", and the edit
            // below persists that label.
            val existingSource = prefs[identitySourceKey] ?: "stored"
            context.dataStore.edit {
                // Fills only missing keys and never overwrites a stored fingerprint or source.
                if (it[fingerprintKey] == null && fingerprint != null) it[fingerprintKey] = fingerprint
                if (it[identitySourceKey] == null) it[identitySourceKey] = existingSource
            }
            return DeviceIdentity(existingId, existingKey, fingerprint ?: "", existingSource)
        }

        // Derive deterministically from the hardware fingerprint.
        val derived = fingerprint?.let { DeviceKeyDerivation.derive(it) }
        if (derived != null && fingerprint != null) {
            context.dataStore.edit {
                it[deviceIdKey] = derived.deviceId
                it[deviceKeyKey] = derived.deviceKey
                it[fingerprintKey] = fingerprint
                it[identitySourceKey] = derived.source
            }
            return derived
        }

        // No stable hardware source: fall back to a persisted random 10-digit id and an
        // independent random 6-digit key.
        val rng = SecureRandom()
        // Leading zeros are allowed, so the id must stay a string; e.g. "0071234567" would lose
        // digits as a number.
        val newId = buildString { repeat(10) { append(rng.nextInt(10)) } }  // 10-digit device id
        val newKey = buildString { repeat(6) { append(rng.nextInt(10)) } }  // independent 6-digit key
        context.dataStore.edit {
            it[deviceIdKey] = newId
            it[deviceKeyKey] = newKey
            // No fingerprint is saved here, so later calls retry it, but the random id and key are
            // kept.
            it[identitySourceKey] = "random"
        }
        return DeviceIdentity(newId, newKey, "", "random")
    }

    /**
     * A blank cached value is recomputed like a missing one.
     */
    private fun getOrComputeFingerprint(cached: String?): String? =
        if (cached.isNullOrBlank()) computeFingerprint(context) else cached

    companion object {
        /**
         * Best available stable hardware fingerprint, or null if none of the sources are usable.
         *
         * Priority:
         * 1. Widevine DRM device ID.
         * 2. ANDROID_ID. The constant `9774d56d682e549c` is rejected.
         */
        fun computeFingerprint(context: Context): String? {
            // The prefixes keep equal strings from different sources distinct.
            drmDeviceId()?.let { return "drm:$it" }
            androidId(context)?.let { return "android:$it" }
            return null
        }

        private fun drmDeviceId(): String? {
            try {
                val drm = MediaDrm(WIDEVINE_UUID)
                return try {
                    val bytes = drm.getPropertyByteArray(MediaDrm.PROPERTY_DEVICE_UNIQUE_ID)
                    // Fewer than 8 bytes is treated as unusable. Each byte becomes two lowercase
                    // hex digits, e.g. 0x0a, 0xff gives "0aff".
                    if (bytes.size < 8) null else bytes.joinToString("") { "%02x".format(it) }
                } finally {
                    // Released in finally so the MediaDrm instance is freed even if the property
                    // read throws.
                    drm.release()
                }
            } catch (_: Exception) {
                // Any failure here falls through to ANDROID_ID.
                return null
            }
        }

        private fun androidId(context: Context): String? {
            try {
                val id = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
                // Blank ids and this non-unique constant are not usable.
                if (id.isNullOrBlank() || id == "9774d56d682e549c") return null
                return id
            } catch (_: Exception) {
                return null
            }
        }

        private val WIDEVINE_UUID = UUID.fromString("edef8ba9-79d6-4ace-a3c8-27dcd51d21ed")
    }
}
