/*
 * Hashes a salted fingerprint with SHA-256 and maps two four-byte slices of the digest into
 * fixed-width decimal id and key strings.
 */
package com.lorsalin.tv.data

import java.security.MessageDigest
import kotlin.text.Charsets

/**
 * Derives a device id and key from a fingerprint. Deterministic — same
 * fingerprint always gives the same pair.
 */
object DeviceKeyDerivation {
    private const val SALT = "example-service-device-v1"

    fun derive(fingerprint: String): DeviceIdentity {
        val digest = MessageDigest.getInstance("SHA-256")
            .digest("$SALT:$fingerprint".toByteArray(Charsets.UTF_8))
        val keyBits = unsignedLong(digest.copyOfRange(0, 4))
        val idBits = unsignedLong(digest.copyOfRange(4, 8))
        // Bytes 0-3 feed the six-digit key and bytes 4-7 the id; a slice is below 2^32, so the id
        // stays within 1,000,000,000..5,294,967,295.
        return DeviceIdentity(
            deviceId = (1_000_000_000 + (idBits % 9_000_000_000)).toString(),
            deviceKey = (100_000 + (keyBits % 900_000)).toString(),
            fingerprint = fingerprint,
            source = "derived",
        )
    }

    internal fun unsignedLong(bytes: ByteArray): Long {
        var value = 0L
        // Big-endian and unsigned: bytes 01 02 give 258.
        for (byte in bytes) value = (value shl 8) or (byte.toLong() and 0xffL)
        return value
    }
}
