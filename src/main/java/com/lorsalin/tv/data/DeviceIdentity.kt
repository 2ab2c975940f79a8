/*
 * Device id and key pair, with fingerprint and origin label.
 */
package com.lorsalin.tv.data

data class DeviceIdentity(
    val deviceId: String,
    val deviceKey: String,
    val fingerprint: String = "",
    val source: String = "stored",
)
