// Stand-in for libmpv's MPVLib binding, which is not served: decodes and draws nothing. "loadfile"
// opens the URL over HTTP (StreamPlayback) and the observers get START_FILE, FILE_LOADED,
// eof-reached and END_FILE (also on failure, and for a file that "stop" or a new "loadfile" ends)
// on the main looper, as from the engine.
package dev.jdtech.mpv

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.Surface
import com.lorsalin.tv.standin.StreamPlayback
import java.util.concurrent.CopyOnWriteArrayList

object MPVLib {
    interface EventObserver {
        fun eventProperty(property: String)
        fun eventProperty(property: String, value: Long)
        fun eventProperty(property: String, value: Double)
        fun eventProperty(property: String, value: String)
        fun eventProperty(property: String, value: Boolean)
        fun event(eventId: Int)
    }

    object MpvEvent {
        const val MPV_EVENT_START_FILE = 6
        const val MPV_EVENT_END_FILE = 7
        const val MPV_EVENT_FILE_LOADED = 8
        const val MPV_EVENT_PLAYBACK_RESTART = 21
    }

    private val observers = CopyOnWriteArrayList<EventObserver>()
    private val options = mutableMapOf<String, String>()
    private val properties = mutableMapOf<String, Any>()
    private val observed = mutableSetOf<String>()
    private var playback: StreamPlayback? = null
    private var surface: Surface? = null

    fun create(context: Context) { options.clear(); properties.clear(); observed.clear() }

    fun init() {}

    fun destroy() {
        playback?.close()
        playback = null
        surface = null
    }

    /**
     * Every option is only stored and 0 is returned, unlike libmpv, which rejects unknown options
     * or bad values with a negative error code; only "user-agent" is read back, by load.
     */
    fun setOptionString(name: String, value: String): Int {
        options[name] = value
        return 0
    }

    fun addObserver(o: EventObserver) { observers += o }

    fun removeObserver(o: EventObserver) { observers -= o }

    /**
     * The format is ignored, and observers hear only of "pause" set through setPropertyBoolean and
     * of eof-reached at a stream's end, whereas libmpv reports each change of an observed property
     * such as time-pos.
     */
    fun observeProperty(property: String, format: Int) { observed += property }

    fun attachSurface(s: Surface) { surface = s }

    fun detachSurface() { surface = null }

    fun command(cmd: Array<String>) {
        when (cmd.firstOrNull()) {
            "loadfile" -> load(cmd[1])
            "stop" -> end()
            "seek" -> playback?.seek((cmd[1].toDouble() * 1000).toLong())
        }
    }

    fun getPropertyDouble(name: String): Double? {
        val p = playback
        return when (name) {
            "time-pos" -> if (p?.started == true) p.positionMs / 1000.0 else null
            // Nothing is decoded, so the duration stays unknown.
            "duration" -> null
            else -> properties[name] as? Double
        }
    }

    fun getPropertyBoolean(name: String): Boolean? = when (name) {
        "seekable" -> if (playback != null) false else null
        else -> properties[name] as? Boolean
    }

    fun setPropertyBoolean(name: String, value: Boolean) {
        properties[name] = value
        if (name == "pause") playback?.let { if (value) it.pause() else it.resume() }
        if (name in observed) observers.forEach { it.eventProperty(name, value) }
    }

    fun setPropertyDouble(name: String, value: Double) { properties[name] = value }

    private fun load(url: String) {
        end()
        properties["pause"] = false
        playback = StreamPlayback(url, options["user-agent"]) { e ->
            when (e) {
                StreamPlayback.Event.OPENING -> send(MpvEvent.MPV_EVENT_START_FILE)
                StreamPlayback.Event.STARTED -> {
                    send(MpvEvent.MPV_EVENT_FILE_LOADED)
                    send(MpvEvent.MPV_EVENT_PLAYBACK_RESTART)
                }
                StreamPlayback.Event.ENDED -> {
                    if ("eof-reached" in observed) observers.forEach { it.eventProperty("eof-reached", true) }
                    send(MpvEvent.MPV_EVENT_END_FILE)
                }
                StreamPlayback.Event.FAILED -> send(MpvEvent.MPV_EVENT_END_FILE)
            }
        }.also { it.start() }
    }

    private fun end() {
        val p = playback ?: return
        p.close()
        playback = null
        if (!p.finished) Handler(Looper.getMainLooper()).post { send(MpvEvent.MPV_EVENT_END_FILE) }
    }

    private fun send(eventId: Int) = observers.forEach { it.event(eventId) }
}
