/*
 * Records per-play player metrics in a process-wide singleton, keeps a bounded history of finished
 * plays as a JSON file in the cache directory, and publishes an aggregate summary and the current
 * audio diagnostics as StateFlows. `init` binds the file and loads the saved history in the
 * background. `beginPlay` opens a play, player callbacks mark it, and `endPlay` turns it into an
 * event, trims the list, republishes the summary and saves a copy. Play and event state change
 * only under the object's monitor, while file reads and writes run on the IO scope.
 */
package com.lorsalin.tv.data

import android.content.Context
import android.os.SystemClock
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/** Human label for an ExoPlayer audio MIME type. */
fun friendlyAudioCodec(mime: String?) = when (mime) {
    // A null MIME type means no audio track, and any type not listed below is returned unchanged
    // as its own label.
    null -> "No audio track"
    "audio/eac3" -> "E-AC-3 (Dolby Digital Plus)"
    "audio/ac3" -> "AC-3 (Dolby Digital)"
    "audio/mp4a-latm" -> "AAC"
    "audio/vnd.dts" -> "DTS"
    "audio/mpeg" -> "MP3"
    "audio/mpeg-L1" -> "MP1"
    "audio/mpeg-L2" -> "MP2"
    "audio/opus" -> "Opus"
    "audio/vorbis" -> "Vorbis"
    "audio/raw" -> "PCM"
    "audio/3gpp" -> "AMR"
    else -> mime
}

/**
 * Passive player telemetry: records time to first frame, stalls, errors, HLS fallbacks
 * and silent plays per play, keeps the last [MAX_EVENTS] plays in a JSON file in the
 * app cache and exposes a summary plus the current audio diagnostics.
 */
object PlaybackTelemetry {
    private const val MAX_EVENTS = 50
    private val gson = Gson()
    /**
     * The SupervisorJob keeps one failed launch from cancelling the scope for later writes and
     * deletes.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var file: File? = null
    private val events = mutableListOf<PlaybackEvent>()

    private val _summary = MutableStateFlow(TelemetrySummary())
    val summary: StateFlow<TelemetrySummary> = _summary.asStateFlow()

    private val _audioDiag = MutableStateFlow<AudioDiag?>(null)
    val audioDiag: StateFlow<AudioDiag?> = _audioDiag.asStateFlow()

    @Synchronized
    fun setAudioDiag(diag: AudioDiag) { _audioDiag.value = diag }

    @Synchronized
    fun setAudioAdvanced(advanced: Boolean) {
        // The copy only happens when diagnostics already exist, so calling this before
        // `setAudioDiag` leaves the value null.
        _audioDiag.value = _audioDiag.value?.copy(audioAdvanced = advanced)
    }

    /** Sets the decoder name on the current audio diagnostics, if there are any. */
    @Synchronized
    fun setAudioDecoderName(name: String?) {
        _audioDiag.value = _audioDiag.value?.copy(audioDecoderName = name)
    }

    // Current play being accumulated
    private var currentType: String? = null
    /**
     * Taken from `elapsedRealtime`, a clock that only moves forward, so wall-clock changes cannot
     * skew the time to first frame.
     */
    private var currentStartElapsed = 0L
    private var currentFirstFrameMs: Long? = null
    private var currentStalls = 0
    private var currentError = false
    private var currentHlsFallback = false
    private var currentSilent = false
    private var currentEngine = "exo"

    @Synchronized
    fun init(context: Context) {
        // A second `init` does nothing, so the history is loaded at most once per process.
        if (file != null) return
        file = File(context.applicationContext.cacheDir, "playback-telemetry.json")
        // Loading is asynchronous, and `loadFromDisk` later replaces the in-memory event list with
        // the file's contents.
        scope.launch { loadFromDisk() }
    }

    @Synchronized
    fun beginPlay(isLive: Boolean, engine: String = "exo") {
        // Flush any play that never ended before starting a new one.
        endPlay()
        currentType = if (isLive) "live" else "vod"
        currentStartElapsed = SystemClock.elapsedRealtime()
        currentFirstFrameMs = null
        currentStalls = 0
        currentError = false
        currentHlsFallback = false
        currentSilent = false
        currentEngine = engine
    }

    @Synchronized
    fun onReady() {
        if (currentType != null && currentFirstFrameMs == null) {
            // Only the first ready callback counts: a play begun at 10000 ms and ready at 11250 ms
            // records 1250, and later ready callbacks keep that value.
            currentFirstFrameMs = SystemClock.elapsedRealtime() - currentStartElapsed
        }
    }

    @Synchronized
    fun onBuffering() {
        // Only count stalls after the first frame — this excludes the initial
        // buffering at start, so a clean play records 0 stalls.
        if (currentType != null && currentFirstFrameMs != null) currentStalls++
    }

    @Synchronized
    fun onError() { if (currentType != null) currentError = true }

    @Synchronized
    fun onHlsFallback() { if (currentType != null) currentHlsFallback = true }

    @Synchronized
    fun onSilentPlay() { if (currentType != null) currentSilent = true }

    @Synchronized
    fun endPlay() {
        // With no open play this returns at once, which also makes the flush in `beginPlay` a
        // no-op.
        val type = currentType ?: return
        val e = PlaybackEvent(
            type = type,
            startedAtMillis = System.currentTimeMillis(),
            startMs = currentFirstFrameMs,
            stalls = currentStalls,
            error = currentError,
            hlsFallback = currentHlsFallback,
            silent = currentSilent,
            vlcEngine = currentEngine == "vlc",
            engine = currentEngine
        )
        currentType = null
        events.add(e)
        // The list is trimmed from the oldest end, so adding a 51st event drops the event at index
        // 0.
        while (events.size > MAX_EVENTS) events.removeAt(0)
        publish()
        // A copy is handed to the background write, so serialization does not see later changes to
        // `events`.
        persist(events.toList())
    }

    @Synchronized
    fun clearHistory() {
        events.clear()
        // An open play is dropped without being recorded.
        currentType = null
        publish()
        scope.launch {
            try {
                file?.delete()
            } catch (e: Exception) {
            }
        }
    }

    private fun publish() {
        // Plays that never reached a first frame are left out of the average: start times of 1000,
        // none and 2000 give a play count of 3 and an average of 1500.
        val started = events.mapNotNull { it.startMs }
        val last = events.lastOrNull()
        _summary.value = TelemetrySummary(
            plays = events.size,
            avgStartMs = if (started.isEmpty()) null else started.average().toLong(),
            totalStalls = events.sumOf { it.stalls },
            errors = events.count { it.error },
            hlsFallbacks = events.count { it.hlsFallback },
            silentPlays = events.count { it.silent },
            vlcPlays = events.count { it.vlcEngine || it.engine == "vlc" },
            mpvPlays = events.count { it.engine == "mpv" },
            sysPlays = events.count { it.engine == "sys" },
            lastType = last?.type,
            lastStartMs = last?.startMs,
            lastStalls = last?.stalls ?: 0
        )
    }

    private fun persist(snapshot: List<PlaybackEvent>) {
        val f = file ?: return
        scope.launch {
            try {
                // The whole list is rewritten on each call, and a failed write is ignored, so the
                // file can lag behind memory.
                f.writeText(gson.toJson(snapshot))
            } catch (e: Exception) {
            }
        }
    }

    private fun loadFromDisk() {
        val f = file ?: return
        try {
            if (!f.exists()) return
            val type = object : TypeToken<ArrayList<PlaybackEvent>>() {}.type
            // `fromJson` returns null for an empty file, which leaves the history unchanged.
            val loaded = gson.fromJson<ArrayList<PlaybackEvent>>(f.readText(), type) ?: return
            synchronized(this) {
                events.clear()
                // `takeLast` keeps only the newest `MAX_EVENTS` entries if the file holds more.
                events.addAll(loaded.takeLast(MAX_EVENTS))
                publish()
            }
        } catch (e: Exception) {
            // An unreadable file leaves the history as it is.
        }
    }
}
