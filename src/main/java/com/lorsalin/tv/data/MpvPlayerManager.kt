/*
 * Drives a single libmpv engine through MPVLib's static calls and publishes playback state in
 * uiState. play() creates and configures the engine on first use, resets the per-load flags, binds
 * the SurfaceView and issues loadfile. The observer then turns mpv events and observed flag
 * properties into uiState updates and into the flags that isPlayingUrl and isActiveUrl read. The
 * awaitingStart flag makes the observer ignore an END_FILE for a file that was replaced or
 * stopped. stop() ends the file and unbinds the surface but keeps the engine. release() also
 * removes the observer and destroys the engine, so a later play() builds it again.
 */
package com.lorsalin.tv.data

import android.content.Context
import android.os.Build
import android.view.SurfaceHolder
import android.view.SurfaceView
import dev.jdtech.mpv.MPVLib
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Wrapper around the libmpv engine ([MPVLib]) from the `dev.jdtech.mpv`
 * binding, exposing playback state as a [PlayerUiState] flow.
 */
class MpvPlayerManager {

    /**
     * Whole-state replacement clears errors on a load, a stop or FILE_LOADED, while copy() changes
     * only the buffering flag.
     */
    private val _uiState = MutableStateFlow(PlayerUiState())
    val uiState: StateFlow<PlayerUiState> = _uiState.asStateFlow()

    /**
     * True from a successful init() until release(); every control method returns early while it
     * is false.
     */
    private var mpvCreated = false
    /**
     * Set only after a successful loadfile; it gates cache-buffering updates and makes stop()
     * return early when nothing was started.
     */
    private var started = false
    /**
     * Set when play() throws; isActiveUrl then returns false, so replaying the same URL does a
     * full load.
     */
    @Volatile
    private var loadFailed = false
    /**
     * Set by eof-reached true or by an END_FILE of the current file; only play() and stop() clear
     * it.
     */
    @Volatile
    private var ended = false
    /**
     * Mirrors mpv's observed pause property; pause() and resume() change it only through the
     * observer.
     */
    @Volatile
    private var paused = false
    @Volatile
    private var cachePaused = false
    /**
     * Set by a new load or by stop() until the next START_FILE: an END_FILE meanwhile is the end of
     * the file that was stopped or replaced.
     */
    @Volatile
    private var awaitingStart = false
    /**
     * URL of the last load, null after stop(); play() compares against it so a repeated URL only
     * rebinds the surface.
     */
    private var currentUrl: String? = null
    /**
     * Decides whether an END_FILE is reported as an error (live) or as a normal finish (VOD).
     */
    private var currentIsLive: Boolean = true
    private var surface: SurfaceView? = null
    private var holderCallback: SurfaceHolder.Callback? = null
    /**
     * Limits PlaybackTelemetry.onReady to one call per load; play() and stop() reset it.
     */
    private var readyReported = false

    /**
     * Added to MPVLib just before the engine is created in play(), and removed in release().
     */
    private val observer = object : MPVLib.EventObserver {
        override fun eventProperty(property: String) {}
        override fun eventProperty(property: String, value: Long) {}
        override fun eventProperty(property: String, value: Double) {}
        override fun eventProperty(property: String, value: String) {}

        override fun eventProperty(property: String, value: Boolean) {
            when (property) {
                "paused-for-cache" -> {
                    cachePaused = value
                    // A cache pause before the first successful load, or after stop(), leaves
                    // uiState unchanged.
                    if (started) {
                        _uiState.value = _uiState.value.copy(isBuffering = value)
                    }
                }
                "pause" -> paused = value
                "eof-reached" -> if (value) {
                    ended = true
                }
            }
        }

        override fun event(eventId: Int) {
            when (eventId) {
                MPVLib.MpvEvent.MPV_EVENT_START_FILE -> {
                    // For example, play(A) then play(B): awaitingStart is true, the END_FILE for A
                    // is ignored, and START_FILE for B clears the flag so B's own end counts.
                    awaitingStart = false
                    _uiState.value = _uiState.value.copy(isBuffering = true)
                }
                MPVLib.MpvEvent.MPV_EVENT_FILE_LOADED -> {
                    if (!readyReported) {
                        readyReported = true
                        PlaybackTelemetry.onReady()
                    }
                    _uiState.value = PlayerUiState(isBuffering = false, error = null)
                }
                MPVLib.MpvEvent.MPV_EVENT_END_FILE -> {
                    // The end of a file that was stopped or replaced is no end of the current one.
                    if (awaitingStart) return
                    ended = true
                    // For live streams any end is treated as a failure and sends an error to
                    // telemetry; for VOD the null error marks a normal end.
                    _uiState.value = PlayerUiState(
                        isBuffering = false,
                        error = if (currentIsLive) {
                            "Could not play this stream. Please try another channel."
                        } else {
                            null
                        }
                    )
                    if (currentIsLive) PlaybackTelemetry.onError()
                }
                MPVLib.MpvEvent.MPV_EVENT_PLAYBACK_RESTART -> {
                    // Clears the buffering set by START_FILE or by paused-for-cache.
                    _uiState.value = _uiState.value.copy(isBuffering = false)
                }
            }
        }
    }

    /**
     * Stricter than isActiveUrl: the file must also be unpaused and report a time-pos of zero or
     * more; a null time-pos becomes -1.0 and gives false.
     */
    fun isPlayingUrl(url: String): Boolean {
        return try {
            currentUrl == url && mpvCreated && !paused && !ended && !loadFailed &&
                (MPVLib.getPropertyDouble("time-pos") ?: -1.0).let { it >= 0.0 }
        } catch (_: Throwable) {
            false
        }
    }

    /**
     * Also true for a paused or still-loading file of the same URL, which lets play() skip a
     * reload.
     */
    fun isActiveUrl(url: String): Boolean =
        currentUrl == url && mpvCreated && !loadFailed && !ended

    fun play(context: Context, url: String, isLive: Boolean, surfaceView: SurfaceView): Boolean {
        PlaybackTelemetry.init(context.applicationContext)
        if (url.isBlank()) {
            _uiState.value = PlayerUiState(isBuffering = false, error = "Could not play this stream.")
            return false
        }

        // Checked before any MPVLib call, so on devices below API 26 the engine is never created.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            _uiState.value = PlayerUiState(
                isBuffering = false,
                error = "MPV needs Android 8 or newer on this device. Please pick another player in Settings."
            )
            return false
        }

        // The same URL is still loaded, so only the surface is rebound; there is no reload and no
        // new telemetry session.
        if (isActiveUrl(url)) {
            attachSurface(surfaceView)
            return true
        }

        // Closes any earlier telemetry session before the new load begins.
        PlaybackTelemetry.endPlay()

        return try {
            // Options are set between create() and init(), since mpv reads startup options at
            // initialization.
            if (!mpvCreated) {
                MPVLib.addObserver(observer)
                MPVLib.create(context.applicationContext)
                MPVLib.setOptionString("vo", "gpu")
                MPVLib.setOptionString("hwdec", "mediacodec-copy")
                MPVLib.setOptionString("cache-secs", "10")
                MPVLib.setOptionString("network-timeout", "10")
                // Browser-like user agent, set before init() so it applies from the first request.
                MPVLib.setOptionString(
                    "user-agent",
                    "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36"
                )
                MPVLib.init()
                // 3 = MPV_FORMAT_FLAG
                MPVLib.observeProperty("paused-for-cache", 3)
                MPVLib.observeProperty("pause", 3)
                MPVLib.observeProperty("eof-reached", 3)
                // Set only after every setup step succeeds; if one throws, the next play() runs
                // the whole setup again.
                mpvCreated = true
            }

            // Stale flags from the previous file would otherwise make isActiveUrl or isPlayingUrl
            // false for the new one.
            loadFailed = false
            ended = false
            paused = false
            cachePaused = false
            currentUrl = url
            currentIsLive = isLive
            readyReported = false
            // Set before loadfile so that the old file's END_FILE, which arrives before the new
            // START_FILE, is ignored.
            awaitingStart = true

            attachSurface(surfaceView)

            MPVLib.command(arrayOf("loadfile", url))

            _uiState.value = PlayerUiState(isBuffering = true, error = null)
            PlaybackTelemetry.beginPlay(isLive, "mpv")
            // Set last, so it only becomes true when the load command succeeded.
            started = true
            true
        } catch (_: Throwable) {
            // Makes isActiveUrl false, so a retry of the same URL performs a full load instead of
            // only rebinding.
            loadFailed = true
            PlaybackTelemetry.onError()
            _uiState.value = PlayerUiState(
                isBuffering = false,
                error = "Could not play this stream. Please try another channel."
            )
            false
        }
    }

    /**
     * Registers a SurfaceHolder.Callback that attaches and detaches the surface to libmpv,
     * and attaches right away when the engine exists and the surface is valid.
     */
    private fun attachSurface(surfaceView: SurfaceView) {
        try {
            val holder = surfaceView.holder
            // The previous callback is dropped from its own view's holder so only one callback
            // reacts to surface events.
            holderCallback?.let { cb -> surface?.holder?.removeCallback(cb) }
            val cb = object : SurfaceHolder.Callback {
                override fun surfaceCreated(holder: SurfaceHolder) {
                    // mpvCreated is read when the event fires, so surface events after release()
                    // never reach the engine.
                    if (!mpvCreated) return
                    try {
                        MPVLib.attachSurface(holder.surface)
                    } catch (_: Throwable) {
                    }
                }

                override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

                override fun surfaceDestroyed(holder: SurfaceHolder) {
                    if (!mpvCreated) return
                    try {
                        MPVLib.detachSurface()
                    } catch (_: Throwable) {
                    }
                }
            }
            holderCallback = cb
            holder.addCallback(cb)
            // A callback added after the surface already exists gets no surfaceCreated, so a valid
            // surface is attached here directly.
            if (mpvCreated && holder.surface?.isValid == true) {
                MPVLib.attachSurface(holder.surface)
            }
            surface = surfaceView
        } catch (_: Throwable) { }
    }

    /** Unbinds SurfaceView hooks without stopping playback. */
    fun detachSurface() {
        try {
            // The callback is removed first, so a later surfaceDestroyed on this view does not
            // detach a surface bound elsewhere.
            surface?.holder?.let { holder -> holderCallback?.let { holder.removeCallback(it) } }
        } catch (_: Throwable) {
        }
        holderCallback = null
        if (mpvCreated) {
            try {
                MPVLib.detachSurface()
            } catch (_: Throwable) {
            }
        }
        surface = null
    }

    /**
     * Mode 1 stretches to fill the view, mode 2 keeps the aspect ratio at mpv's log2 zoom of 0.5
     * (about 1.41 times), and any other value fits the video with its aspect ratio kept.
     */
    fun setVideoZoom(mode: Int) {
        if (!mpvCreated) return
        try {
            when (mode) {
                1 -> {
                    MPVLib.setPropertyBoolean("keepaspect", false)
                    MPVLib.setPropertyDouble("video-zoom", 0.0)
                }
                2 -> {
                    // Keep the aspect ratio but zoom in, cropping the edges.
                    MPVLib.setPropertyBoolean("keepaspect", true)
                    MPVLib.setPropertyDouble("video-zoom", 0.5)
                }
                else -> {
                    MPVLib.setPropertyBoolean("keepaspect", true)
                    MPVLib.setPropertyDouble("video-zoom", 0.0)
                }
            }
        } catch (_: Throwable) {
        }
    }

    fun currentPositionMs(): Long {
        if (!mpvCreated) return 0L
        return try {
            val sec = MPVLib.getPropertyDouble("time-pos") ?: return 0L
            // Seconds are truncated to milliseconds, so 12.3456 s becomes 12345 ms; a null or
            // negative position gives 0.
            if (sec < 0.0) 0L else (sec * 1000).toLong()
        } catch (_: Throwable) {
            0L
        }
    }

    fun durationMs(): Long {
        if (!mpvCreated) return 0L
        return try {
            val sec = MPVLib.getPropertyDouble("duration") ?: return 0L
            // Same conversion as currentPositionMs; an unknown (null) or negative duration gives
            // 0.
            if (sec < 0.0) 0L else (sec * 1000).toLong()
        } catch (_: Throwable) {
            0L
        }
    }

    fun isSeekable(): Boolean {
        if (!mpvCreated) return false
        return try {
            val duration = MPVLib.getPropertyDouble("duration") ?: return false
            // Needs a positive duration; a null seekable property counts as seekable, and only an
            // explicit false blocks it.
            duration > 0.0 && MPVLib.getPropertyBoolean("seekable") != false
        } catch (_: Throwable) {
            false
        }
    }

    fun seekTo(positionMs: Long) {
        if (!mpvCreated) return
        try {
            // For example, 90500 ms becomes "90.5", which is sent as an absolute seek in seconds.
            val sec = positionMs / 1000.0
            MPVLib.command(arrayOf("seek", sec.toString(), "absolute"))
        } catch (_: Throwable) { }
    }

    fun pause() {
        if (!mpvCreated) return
        try {
            MPVLib.setPropertyBoolean("pause", true)
        } catch (_: Throwable) { }
    }

    fun resume() {
        if (!mpvCreated) return
        try {
            MPVLib.setPropertyBoolean("pause", false)
        } catch (_: Throwable) { }
    }

    fun stop() {
        // Returns unless a load has succeeded since the last stop, so a repeated stop() does not
        // touch the engine.
        if (!started) return
        started = false
        loadFailed = false
        ended = false
        paused = false
        // The END_FILE caused by this stop is then ignored and is not reported as a live-stream
        // error.
        awaitingStart = true
        PlaybackTelemetry.endPlay()
        try {
            MPVLib.command(arrayOf("stop"))
        } catch (_: Throwable) { }
        // The engine stays created; only the surface binding and the callback are dropped.
        detachSurface()
        currentUrl = null
        readyReported = false
        _uiState.value = PlayerUiState(isBuffering = false, error = null)
    }

    fun release() {
        // Stops first, then tears down the engine; mpvCreated is cleared before destroy() so no
        // control call reaches it afterwards.
        stop()
        if (mpvCreated) {
            mpvCreated = false
            try {
                MPVLib.removeObserver(observer)
            } catch (_: Throwable) { }
            try {
                MPVLib.destroy()
            } catch (_: Throwable) { }
        }
    }
}
