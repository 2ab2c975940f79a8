// Stand-in for media3's FFmpeg decoder extension, which is not served: its native library is never
// present here, so the extension reports itself unavailable and ExoPlayer uses its own decoders.
package androidx.media3.decoder.ffmpeg

object FfmpegLibrary {
    @JvmStatic
    fun isAvailable(): Boolean = false
}
