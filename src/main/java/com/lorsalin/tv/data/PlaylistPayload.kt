package com.lorsalin.tv.data

import com.google.gson.annotations.SerializedName

/**
 * The playlist the panel assigns to a device: type "xtream" with host, username and password, or
 * any other type with an M3U url.
 */
data class PlaylistPayload(
    @SerializedName("type") val type: String? = null,
    @SerializedName("url") val url: String? = null,
    @SerializedName("host") val host: String? = null,
    @SerializedName("username") val username: String? = null,
    @SerializedName("password") val password: String? = null,
)
