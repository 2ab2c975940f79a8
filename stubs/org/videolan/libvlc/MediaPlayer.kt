// Stand-in for libVLC's MediaPlayer: decodes and draws nothing. It opens the media's URL over HTTP
// (StreamPlayback) and reports Buffering, Playing, EndReached, EncounteredError and Stopped to its
// EventListener on the main looper, as the engine would.
package org.videolan.libvlc

import com.lorsalin.tv.standin.StreamPlayback
import android.os.Handler
import android.os.Looper

class MediaPlayer(val libVlc: LibVLC) {
    class Event(val type: Int, val buffering: Float = 0f) {
        companion object {
            const val Buffering = 1
            const val Playing = 2
            const val Stopped = 3
            const val EndReached = 4
            const val EncounteredError = 5
        }
    }

    fun interface EventListener {
        fun onEvent(event: Event)
    }

    enum class ScaleType { SURFACE_BEST_FIT, SURFACE_FIT_SCREEN, SURFACE_FILL }

    private val main = Handler(Looper.getMainLooper())
    private var listener: EventListener? = null
    private var media: Media? = null
    private var playback: StreamPlayback? = null

    val vlcVout = VLCVout()
    var videoScale = ScaleType.SURFACE_BEST_FIT
    val isPlaying: Boolean get() = playback?.playing == true
    val time: Long get() = playback?.positionMs ?: 0L
    // Nothing is decoded, so the length stays unknown (0) and the media is not seekable.
    val length: Long get() = 0L
    val isSeekable: Boolean get() = false

    fun setEventListener(l: EventListener?) { listener = l }

    fun setMedia(m: Media?) {
        stop()
        media = m
    }

    fun play() {
        val current = playback
        // A paused media resumes; an ended or failed one starts over.
        if (current != null && !current.finished) {
            current.resume()
            emit(Event.Playing)
            return
        }
        current?.close()
        val m = media ?: return
        playback = StreamPlayback(m.url, m.userAgent) { e ->
            when (e) {
                StreamPlayback.Event.OPENING -> listener?.onEvent(Event(Event.Buffering))
                StreamPlayback.Event.STARTED -> listener?.onEvent(Event(Event.Playing))
                StreamPlayback.Event.ENDED -> listener?.onEvent(Event(Event.EndReached))
                StreamPlayback.Event.FAILED -> listener?.onEvent(Event(Event.EncounteredError))
            }
        }.also { it.start() }
    }

    fun pause() { playback?.pause() }

    fun setTime(time: Long) { playback?.seek(time) }

    fun stop() {
        val current = playback ?: return
        current.close()
        playback = null
        emit(Event.Stopped)
    }

    fun release() {
        stop()
        listener = null
    }

    private fun emit(type: Int) { main.post { listener?.onEvent(Event(type)) } }
}
