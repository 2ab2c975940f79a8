package com.lorsalin.tv.data

import com.google.gson.annotations.SerializedName

/**
 * Reply of self_trial.php. code is QUEUED, IN_PROGRESS, RATE_LIMIT, BLOCKED, TRIAL_USED,
 * ALREADY_ACTIVE or another refusal; absent keys read false or null.
 */
data class SelfTrialResponse(
    @SerializedName("ok") val ok: Boolean = false,
    @SerializedName("code") val code: String? = null,
    @SerializedName("message") val message: String? = null
)
