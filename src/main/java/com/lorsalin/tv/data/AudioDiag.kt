/*
 * Carries audio diagnostic values for one stream; every field has a default, so AudioDiag() builds
 * an empty record of nulls, zeros and false.
 */
package com.lorsalin.tv.data

data class AudioDiag(
    val streamId: String = "",
    val formatDetected: String = "",
    val mime: String? = null,
    val codec: String? = null,
    val channels: Int? = null,
    val sampleRateHz: Int? = null,
    val trackCount: Int = 0,
    val variantCount: Int = 0,
    val trackSelected: Boolean = false,
    val trackSupported: Boolean = false,
    val audioAdvanced: Boolean = false,
    val ffmpegAvailable: Boolean = false,
    val audioDecoderName: String? = null
)
