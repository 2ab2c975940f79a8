/*
 * Gson model of a JSON reply carrying account status, trial state with Urdu and English messages,
 * rates, content settings, expiry, and an optional playlist with its version.
 */
package com.lorsalin.tv.data

import com.google.gson.annotations.SerializedName

/**
 * Every field defaults to null, so keys missing from the JSON stay null; trialUsed, trialOpen,
 * adultCodeSet and adultSwitch arrive as integers rather than booleans.
 */
data class CheckResponse(
    @SerializedName("status") val status: String? = null,
    @SerializedName("app") val app: String? = null,
    @SerializedName("support") val support: String? = null,
    @SerializedName("whatsapp") val whatsapp: String? = null,
    @SerializedName("trial_used") val trialUsed: Int? = null,
    @SerializedName("trial_open") val trialOpen: Int? = null,
    @SerializedName("trial_msg_urdu") val trialMsgUrdu: String? = null,
    @SerializedName("trial_msg_english") val trialMsgEnglish: String? = null,
    @SerializedName("trial_used_msg_urdu") val trialUsedMsgUrdu: String? = null,
    @SerializedName("trial_used_msg_english") val trialUsedMsgEnglish: String? = null,
    @SerializedName("rates") val rates: Map<String, Int>? = null,
    @SerializedName("content_mode") val contentMode: String? = null,
    @SerializedName("adult_code_set") val adultCodeSet: Int? = null,
    @SerializedName("adult_switch") val adultSwitch: Int? = null,
    @SerializedName("expires_at") val expiresAt: String? = null,
    @SerializedName("customer_name") val customerName: String? = null,
    @SerializedName("playlist_version") val playlistVersion: Int? = null,
    @SerializedName("playlist") val playlist: PlaylistPayload? = null,
    @SerializedName("message") val message: String? = null,
)
