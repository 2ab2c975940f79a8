/*
 * Holds the JSON reply to starting a payment, with Gson mapping each field by its @SerializedName
 * key.
 */
package com.lorsalin.tv.data

import com.google.gson.annotations.SerializedName

data class PayStartResponse(
    @SerializedName("ok") val ok: Boolean = false,
    @SerializedName("code") val code: String? = null,
    @SerializedName("message") val message: String? = null,
    @SerializedName("order") val order: Int? = null,
    @SerializedName("amount") val amount: Int? = null
)
