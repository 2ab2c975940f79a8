/*
 * Gson model of a server reply carrying an announcement, update details, a payment flag and a
 * rates map.
 */
package com.lorsalin.tv.data

import com.google.gson.annotations.SerializedName

/**
 * Because every parameter has a default, Kotlin emits a no-argument constructor, so fields missing
 * from the JSON keep these defaults.
 */
data class AnnounceResponse(
    @SerializedName("ok") val ok: Boolean = false,
    @SerializedName("announce_on") val announceOn: Int? = null,
    @SerializedName("announce_title") val announceTitle: String? = null,
    @SerializedName("announce_msg") val announceMsg: String? = null,
    @SerializedName("update_on") val updateOn: Int? = null,
    @SerializedName("update_version_name") val updateVersionName: String? = null,
    @SerializedName("update_version_code") val updateVersionCode: Int? = null,
    @SerializedName("update_msg") val updateMsg: String? = null,
    @SerializedName("pay_require_update") val payRequireUpdate: Int? = null,
    @SerializedName("rates") val rates: Map<String, Int>? = null,
)
