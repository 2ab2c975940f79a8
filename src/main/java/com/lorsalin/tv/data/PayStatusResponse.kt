/*
 * Gson-mapped reply to a payment status check; ok is false unless the JSON sets it true.
 */
package com.lorsalin.tv.data

import com.google.gson.annotations.SerializedName

data class PayStatusResponse(
    @SerializedName("ok") val ok: Boolean = false,
    @SerializedName("code") val code: String? = null,
    @SerializedName("order") val order: Int? = null
)
