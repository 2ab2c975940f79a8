package com.lorsalin.tv.data

/**
 * Every field has a default, so an instance can be built empty; nullable audio fields start null.
 */
data class AudioDiag(
    val streamId: String = "",
    val variant: String = "",
    val audioMime: String? = null,
    val audioCodecs: String? = null,
    val channels: Int? = null,
    val sampleRate: Int? = null,
    val audioGroups: Int = 0,
    val audioTracks: Int = 0,
    val audioSelected: Boolean = false,
    val audioSupported: Boolean = false,
    val audioAdvanced: Boolean = false,
    val ffmpegAvailable: Boolean = false,
    val audioDecoderName: String? = null
)
