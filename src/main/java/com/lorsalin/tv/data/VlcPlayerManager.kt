/*
 * Plays one stream at a time through a LibVLC instance and MediaPlayer that are created on first
 * use and reused for later streams, publishing buffering and error state through uiState. play
 * either rebinds a new SurfaceView when the same URL is still active, or stops the player,
 * releases the old Media and starts a new one. The event listener, registered once when the player
 * is built, sets ended and loadFailed and updates the state; isActiveUrl, resume and stop read
 * those flags. stop clears per-stream state but keeps the player, while release also frees the
 * player and LibVLC, so a later play rebuilds both.
 */
package com.lorsalin.tv.data

import android.content.Context
import android.view.SurfaceView
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.Media
import org.videolan.libvlc.MediaPlayer

/**
 * Plays streams through libVLC on a MediaPlayer whose video output is bound to a SurfaceView.
 */
class VlcPlayerManager {

    private var currentUrl: String? = null
    private var ended = false
    private var libVlc: LibVLC? = null
    private var loadFailed = false
    private var media: Media? = null
    private var mediaPlayer: MediaPlayer? = null
    /**
     * Makes onReady fire once per loaded stream; play and stop reset it.
     */
    private var readyReported = false
    /**
     * Set only after play succeeds; stop and resume are no-ops without it.
     */
    private var started = false
    private var surface: SurfaceView? = null
    private var currentIsLive = true

    private val _uiState = MutableStateFlow(PlayerUiState())
    val uiState: StateFlow<PlayerUiState> = _uiState.asStateFlow()

    /**
     * False while paused or buffering, and false if the player throws.
     */
    fun isPlayingUrl(url: String): Boolean {
        return try {
            currentUrl == url && mediaPlayer?.isPlaying == true
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Unlike isPlayingUrl, this stays true while paused or buffering, so play can keep the loaded
     * media; an error or end of stream makes it false.
     */
    fun isActiveUrl(url: String): Boolean {
        return currentUrl == url && mediaPlayer != null && !loadFailed && !ended
    }

    fun play(context: Context, url: String, isLive: Boolean, surfaceView: SurfaceView): Boolean {
        // Runs before the blank-URL check, so it happens on every call.
        PlaybackTelemetry.init(context.applicationContext)
        if (url.isBlank()) {
            _uiState.value = PlayerUiState(false, "Could not play this stream.")
            return false
        }
        // Same stream still alive: only rebind the new surface.
        if (isActiveUrl(url)) {
            attachSurface(surfaceView)
            return true
        }
        PlaybackTelemetry.endPlay()
        return try {
            val appContext = context.applicationContext
            val vlc = libVlc
                ?: LibVLC(appContext, listOf("--network-caching=1500", "--no-video-title-show")).also { libVlc = it }
            // The listener is attached only here, so one registration serves every later Media set
            // on this player.
            val player = mediaPlayer ?: MediaPlayer(vlc).also { mp ->
                mp.setEventListener { event ->
                    when (event.type) {
                        MediaPlayer.Event.Buffering -> {
                            // A rebuffer can end at 100% with no Playing event after it, and only
                            // its first report counts as a stall.
                            val loading = event.buffering < 100f
                            // Reports 10, 40 and 70 yield one onBuffering call, since only the
                            // first finds isBuffering false; a report of 100 clears it.
                            if (loading && !_uiState.value.isBuffering) PlaybackTelemetry.onBuffering()
                            _uiState.value = _uiState.value.copy(loading)
                        }
                        MediaPlayer.Event.Playing -> {
                            if (!readyReported) {
                                readyReported = true
                                PlaybackTelemetry.onReady()
                            }
                            _uiState.value = PlayerUiState(false, null)
                        }
                        MediaPlayer.Event.Stopped -> {
                            _uiState.value = _uiState.value.copy(false)
                        }
                        MediaPlayer.Event.EndReached -> {
                            ended = true
                            _uiState.value = _uiState.value.copy(false)
                        }
                        MediaPlayer.Event.EncounteredError -> {
                            loadFailed = true
                            PlaybackTelemetry.onError()
                            _uiState.value = PlayerUiState(false, "Could not play this stream. Please try another channel.")
                        }
                    }
                }
                mediaPlayer = mp
            }

            // Stops the old stream and frees its media before loading, and clears the flags so
            // only events from the new media set them.
            try { player.stop() } catch (_: Exception) {}
            try { media?.release() } catch (_: Exception) {}
            media = null
            loadFailed = false
            ended = false

            val newMedia = Media(vlc, url)
            try {
                // A failure here is ignored, so the media still plays without the option.
                newMedia.addOption(":http-user-agent=Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36")
            } catch (_: Exception) {}
            media = newMedia
            currentUrl = url
            currentIsLive = isLive
            readyReported = false
            // The view is bound before setMedia and play, so video output has a surface from the
            // start.
            attachSurface(surfaceView)
            player.setMedia(newMedia)
            player.play()
            // Shows loading until a Playing event or a full buffer clears it, or an error replaces it.
            _uiState.value = PlayerUiState(true, null)
            PlaybackTelemetry.beginPlay(isLive, "vlc")
            started = true
            true
        } catch (_: Exception) {
            PlaybackTelemetry.onError()
            _uiState.value = PlayerUiState(false, "Could not play this stream. Please try another channel.")
            false
        }
    }

    private fun attachSurface(surfaceView: SurfaceView) {
        try {
            // Does nothing until play has created the player.
            val player = mediaPlayer ?: return
            val vout = player.vlcVout
            // Detaches any earlier view first; if that throws, the new view is still set.
            try { vout.detachViews() } catch (_: Exception) {}
            vout.setVideoView(surfaceView)
            vout.attachViews()
            surface = surfaceView
        } catch (_: Exception) {}
    }

    fun detachSurface() {
        try {
            mediaPlayer?.vlcVout?.detachViews()
        } catch (_: Exception) {}
        surface = null
    }

    /** Full-screen aspect-ratio scale. 0=best-fit 1=fill 2=fit-screen. */
    fun setVideoScale(mode: Int) {
        try {
            // Any other value, such as 0, -1 or 7, gives best fit.
            val scale = when (mode) {
                1 -> MediaPlayer.ScaleType.SURFACE_FILL
                2 -> MediaPlayer.ScaleType.SURFACE_FIT_SCREEN
                else -> MediaPlayer.ScaleType.SURFACE_BEST_FIT
            }
            mediaPlayer?.videoScale = scale
        } catch (_: Exception) {}
    }

    fun currentPositionMs(): Long {
        return try {
            // 0 when no player exists or the call throws; durationMs follows the same rule.
            mediaPlayer?.time ?: 0L
        } catch (_: Exception) {
            0L
        }
    }

    fun durationMs(): Long {
        return try {
            mediaPlayer?.length ?: 0L
        } catch (_: Exception) {
            0L
        }
    }

    fun isSeekable(): Boolean {
        return try {
            val mp = mediaPlayer ?: return false
            // A player that reports seekable but a length of 0 or less counts as not seekable.
            mp.isSeekable && mp.length > 0L
        } catch (_: Exception) {
            false
        }
    }

    fun seekTo(positionMs: Long) {
        try {
            mediaPlayer?.setTime(positionMs)
        } catch (_: Exception) {}
    }

    fun pause() {
        try {
            mediaPlayer?.pause()
        } catch (_: Exception) {}
    }

    fun resume() {
        try {
            // After the end is reached this does nothing, because isActiveUrl is then false and
            // play reloads the stream.
            if (started && !ended) mediaPlayer?.play()
        } catch (_: Exception) {}
    }

    fun stop() {
        // A second call returns at once, so endPlay runs once per started stream.
        if (!started) return
        started = false
        loadFailed = false
        ended = false
        PlaybackTelemetry.endPlay()
        try { mediaPlayer?.stop() } catch (_: Exception) {}
        try { mediaPlayer?.vlcVout?.detachViews() } catch (_: Exception) {}
        try { media?.release() } catch (_: Exception) {}
        media = null
        currentUrl = null
        surface = null
        readyReported = false
        // Clears both the buffering flag and any error message.
        _uiState.value = PlayerUiState(false, null)
    }

    fun release() {
        // stop runs first so the media is freed and endPlay is called before the player goes;
        // nulling both fields lets play rebuild them.
        stop()
        try { mediaPlayer?.release() } catch (_: Exception) {}
        mediaPlayer = null
        try { libVlc?.release() } catch (_: Exception) {}
        libVlc = null
    }
}
