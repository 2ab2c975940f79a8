// Stand-in playback shared by the libVLC and libmpv stand-ins (their native engines can't be had
// here). It decodes and draws nothing: it opens the stream URL over HTTP on a background thread,
// reads it through, and reports on the main looper that the media started, ended or failed.
package com.lorsalin.tv.standin

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

internal class StreamPlayback(
    private val url: String,
    private val userAgent: String?,
    private val onEvent: (Event) -> Unit,
) {
    enum class Event { OPENING, STARTED, ENDED, FAILED }

    private val main = Handler(Looper.getMainLooper())
    @Volatile private var closed = false
    @Volatile private var connection: HttpURLConnection? = null
    @Volatile var playing = false
        private set
    var started = false
        private set
    var finished = false
        private set
    private var baseMs = 0L
    private var sinceMs = 0L

    /** Play clock: time spent playing since the start, moved by [seek]. */
    val positionMs: Long
        get() = baseMs + if (playing) SystemClock.elapsedRealtime() - sinceMs else 0L

    fun start() {
        report(Event.OPENING)
        thread(isDaemon = true, name = "stand-in playback") {
            val result = try {
                val c = (URL(url).openConnection() as HttpURLConnection).also { connection = it }
                c.connectTimeout = 8_000
                c.readTimeout = 8_000
                userAgent?.let { c.setRequestProperty("User-Agent", it) }
                if (c.responseCode !in 200..299) throw IOException("HTTP ${c.responseCode}")
                c.inputStream.use { input ->
                    report(Event.STARTED)
                    val buf = ByteArray(16 * 1024)
                    // Reads only while playing, so a paused stream stays where it is.
                    while (!closed) {
                        if (!playing) Thread.sleep(20) else if (input.read(buf) < 0) break
                    }
                }
                Event.ENDED
            } catch (e: Exception) {
                Event.FAILED
            }
            if (!closed) report(result)
        }
    }

    fun pause() {
        if (!playing) return
        baseMs = positionMs
        playing = false
    }

    fun resume() {
        if (playing || finished || closed) return
        sinceMs = SystemClock.elapsedRealtime()
        playing = true
    }

    fun seek(ms: Long) {
        baseMs = ms.coerceAtLeast(0L)
        sinceMs = SystemClock.elapsedRealtime()
    }

    fun close() {
        closed = true
        playing = false
        try { connection?.disconnect() } catch (_: Exception) {}
    }

    private fun report(event: Event) {
        main.post {
            if (closed) return@post
            when (event) {
                Event.OPENING -> {}
                Event.STARTED -> { started = true; resume() }
                else -> { pause(); finished = true }
            }
            onEvent(event)
        }
    }
}
