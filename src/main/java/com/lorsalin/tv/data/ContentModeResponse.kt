/*
 * Holds a JSON reply decoded with Gson, whose SerializedName keys map snake_case fields onto
 * Kotlin properties.
 */
package com.lorsalin.tv.data

import com.google.gson.annotations.SerializedName

/**
 * Every field is nullable with a null default, so a key missing from the reply leaves its property
 * null.
 */
data class ContentModeResponse(
    @SerializedName("result") val result: String? = null,
    @SerializedName("mode") val mode: String? = null,
    @SerializedName("code_set") val codeSet: Int? = null,
    @SerializedName("switch_enabled") val switchEnabled: Int? = null,
    @SerializedName("pending") val pending: String? = null,
    @SerializedName("job") val job: Int? = null,
)
