/*
 * Plays a movie or episode full-screen on the engine the player settings pick: exo, vlc, mpv, or
 * the system player for any other name. Position, duration, seek and pause all go through that
 * engine. A loop polls the engine every 500 ms and copies its position, duration and play state
 * into Compose state, which the bottom bar reads. Remote keys and vertical drags call small
 * helpers. Seek presses build up a preview that a delayed effect applies, and volume or brightness
 * changes show a label that clears itself. When the app pauses, the last polled position is kept,
 * so after a resume the restarted stream is sought back to it.
 */
package com.lorsalin.tv.ui

import android.app.Activity
import android.content.Context
import android.media.AudioManager
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import com.lorsalin.tv.data.MpvPlayerManager
import com.lorsalin.tv.data.PlayerSettings
import com.lorsalin.tv.data.PlayerSettingsState
import com.lorsalin.tv.data.SharedPlayerManager
import com.lorsalin.tv.data.SysPlayerManager
import com.lorsalin.tv.data.VlcPlayerManager
import com.lorsalin.tv.ui.theme.uzairGold
import com.lorsalin.tv.ui.theme.uzairRed
import com.lorsalin.tv.ui.theme.uzairText
import com.lorsalin.tv.ui.theme.uzairTextSecondary
import kotlinx.coroutines.delay

/** The engine for a VOD kind: "series" plays on the series engine, anything else on the VOD one. */
internal fun engineForKind(settings: PlayerSettingsState, kind: String): String =
    if (kind == "series") settings.seriesEngine else settings.vodEngine

/**
 * Each seek key press moves the preview by 10 seconds, and stepSeek adds presses up while a
 * preview is pending.
 */
private const val SEEK_STEP_MS = 10_000L

/** "m:ss", or "h:mm:ss" from an hour on. */
internal fun formatPlayTime(ms: Long): String {
    // Negative input counts as zero and leftover milliseconds are dropped: 3_725_999 ms gives s =
    // 3725, which is at least 3600, so it prints 1:02:05, while 59_999 ms prints 0:59.
    val s = ms.coerceAtLeast(0L) / 1000
    return if (s >= 3600) "%d:%02d:%02d".format(s / 3600, s / 60 % 60, s % 60) else "%d:%02d".format(s / 60, s % 60)
}

/**
 * Full-screen movie/episode player. The remote's left/right build a seek preview that is applied
 * a moment after the last press; centre toggles pause, up/down change the volume and menu cycles
 * the aspect mode. Vertical drags change brightness (left half) and volume (right half).
 */
@Composable
fun VodPlayerScreen(
    url: String,
    title: String,
    playerManager: SharedPlayerManager,
    vlcManager: VlcPlayerManager,
    mpvManager: MpvPlayerManager,
    sysManager: SysPlayerManager,
    onBack: () -> Unit,
    engineKind: String = "vod",
) {
    val ctx = LocalContext.current
    // The remember keyed on ctx keeps the same flow across recompositions, so collection isn't
    // restarted, and the value is null until the first settings arrive.
    val settings by remember(ctx) { PlayerSettings.flow(ctx) }.collectAsState(initial = null)
    BackHandler(onBack = onBack)
    // Until settings arrive, only a black box is drawn and the rest is skipped. BackHandler is
    // registered above this, so back already works then.
    val s = settings ?: run {
        Box(Modifier.fillMaxSize().background(Color.Black))
        return
    }
    val engine = engineForKind(s, engineKind)
    // resumes is part of the keys below, so each change of it asks playerManager for the player
    // again and restarts the polling effect.
    val resumes = resumeCount()
    val exoPlayer = remember(engine, url, resumes) {
        if (engine == "exo") playerManager.playerFor(ctx, url, isLive = false) else null
    }
    val uiState by engineUiState(engine, playerManager, vlcManager, mpvManager, sysManager)
    // Exo goes through wrapper objects around its player, and the other engines use method
    // references on their managers.
    val positionOf: () -> Long = exoPlayer?.let { CurrentPositionProvider(it) } ?: when (engine) {
        "vlc" -> vlcManager::currentPositionMs
        "mpv" -> mpvManager::currentPositionMs
        else -> sysManager::currentPositionMs
    }
    val durationOf: () -> Long = exoPlayer?.let { DurationProvider(it) } ?: when (engine) {
        "vlc" -> vlcManager::durationMs
        "mpv" -> mpvManager::durationMs
        else -> sysManager::durationMs
    }
    val seek: (Long) -> Unit = exoPlayer?.let { SeekHandler(it) } ?: when (engine) {
        "vlc" -> vlcManager::seekTo
        "mpv" -> mpvManager::seekTo
        else -> sysManager::seekTo
    }
    // For exo this reads playWhenReady, so a player that is set to play still counts as playing
    // while it buffers. The other engines are asked whether they are playing this url.
    val isPlaying: () -> Boolean = {
        when (engine) {
            "exo" -> exoPlayer?.playWhenReady == true
            "vlc" -> vlcManager.isPlayingUrl(url)
            "mpv" -> mpvManager.isPlayingUrl(url)
            else -> sysManager.isPlayingUrl(url)
        }
    }
    // Flips what isPlaying reports right now, not the paused field, which can be up to 500 ms
    // stale.
    fun togglePause() {
        val playing = isPlaying()
        when (engine) {
            "exo" -> exoPlayer?.playWhenReady = !playing
            "vlc" -> if (playing) vlcManager.pause() else vlcManager.resume()
            "mpv" -> if (playing) mpvManager.pause() else mpvManager.resume()
            else -> if (playing) sysManager.pause() else sysManager.resume()
        }
    }

    var positionMs by remember { mutableLongStateOf(0L) }
    var durationMs by remember { mutableLongStateOf(0L) }
    var paused by remember { mutableStateOf(false) }
    // Both seek values are null while no preview is pending, and both are written together through
    // setSeekState.
    val seekPreviewMs = remember { mutableStateOf<Long?>(null) }
    val seekDeltaMs = remember { mutableStateOf<Long?>(null) }
    val setSeekState = remember { SeekStateSetter(seekPreviewMs, seekDeltaMs) }
    var aspectMode by remember { mutableStateOf(0) }
    val audio = remember { ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager }
    // coerceAtLeast(1) keeps the percent division below from dividing by zero; with a maximum of
    // 15 and a volume of 7, the start is 7*100/15 = 46.
    val maxVolume = remember { audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC).coerceAtLeast(1) }
    val volumePct = remember { mutableStateOf(audio.getStreamVolume(AudioManager.STREAM_MUSIC) * 100 / maxVolume) }
    // A negative screenBrightness means the window sets no override, shown as 50; otherwise
    // 0.0..1.0 is scaled to 0..100.
    val brightnessPct = remember {
        val b = (ctx as? Activity)?.window?.attributes?.screenBrightness ?: -1f
        mutableStateOf(if (b < 0f) 50 else (b * 100).toInt())
    }
    val setVolume = remember { VolumePctSetter(volumePct) }
    val setBrightness = remember { BrightnessPctSetter(brightnessPct) }
    var levelLabel by remember { mutableStateOf<String?>(null) }
    val focusRequester = remember { FocusRequester() }

    // Where the stream stood when the app was paused: ON_PAUSE releases the engines.
    var pausedAtMs by remember { mutableLongStateOf(0L) }
    // Stores the last polled position, which the effect below reads once resumes has grown.
    LifecycleEventEffect(Lifecycle.Event.ON_PAUSE) { pausedAtMs = positionMs }
    // Restarts whenever the engine, url or resumes changes. It also takes key focus so that remote
    // keys reach the Box.
    LaunchedEffect(engine, url, resumes) {
        // After a resume the stream plays again from its start, and goes back to where it stood
        // once the engine knows its duration.
        var resumeAtMs = if (resumes > 0) pausedAtMs else 0L
        focusRequester.requestFocus()
        while (true) {
            durationMs = durationOf()
            // The seek waits for a known duration, and resumeAtMs is then cleared so the jump
            // happens once: with pausedAtMs at 120_000, polling goes on while the duration is 0,
            // then a single seek to 120 s follows.
            if (resumeAtMs > 0L && durationMs > 0L) { seek(resumeAtMs); resumeAtMs = 0L }
            positionMs = positionOf()
            paused = !isPlaying()
            delay(500)
        }
    }
    // A seek preview is applied once the remote has been still for a moment.
    LaunchedEffect(seekPreviewMs.value) {
        // Keyed on the preview, so each new press cancels the pending delay and starts it again;
        // the seek is sent only after 900 ms with no change.
        val target = seekPreviewMs.value ?: return@LaunchedEffect
        delay(900)
        seek(target)
        // Setting positionMs to the target stops the bar from jumping back until the next poll,
        // and clearing both values ends the preview.
        positionMs = target
        setSeekState(null, null)
    }
    // Each new text restarts the 1.5 s timer, but setting the same text again leaves the key
    // unchanged, so the timer isn't restarted.
    LaunchedEffect(levelLabel) {
        if (levelLabel != null) {
            delay(1500)
            levelLabel = null
        }
    }

    // Does nothing until the duration is known. The target is clamped to the stream, and the
    // stored delta is then recomputed from that clamped target: at 5 s, a left press gives -10 s,
    // clamped to 0, so the delta shown is -5 s, and further presses stay at 0 and -5 s.
    fun stepSeek(direction: Int) {
        if (durationMs <= 0L) return
        val delta = (seekDeltaMs.value ?: 0L) + direction * SEEK_STEP_MS
        val target = (positionMs + delta).coerceIn(0L, durationMs)
        setSeekState(target, target - positionMs)
    }
    // The percent is scaled to a stream index (60% of a maximum of 15 sets index 9). The shown
    // percent is the one set here, not one read back from the stream.
    fun changeVolume(by: Int) {
        setVolume((volumePct.value + by).coerceIn(0, 100))
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, volumePct.value * maxVolume / 100, 0)
        levelLabel = "Volume ${volumePct.value}%"
    }
    // Brightness only takes effect when ctx is an Activity, by writing the window's attributes
    // back; 0..100 maps to 0.0..1.0.
    fun changeBrightness(by: Int) {
        setBrightness((brightnessPct.value + by).coerceIn(0, 100))
        (ctx as? Activity)?.window?.let { w ->
            w.attributes = w.attributes.apply { screenBrightness = brightnessPct.value / 100f }
        }
        levelLabel = "Brightness ${brightnessPct.value}%"
    }

    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black)
            .focusRequester(focusRequester)
            .focusable()
            .onKeyEvent { e ->
                if (e.type != KeyEventType.KeyDown) return@onKeyEvent false
                // Only key-down events act. Handled keys return true so they stop here, and others
                // return false so they pass on.
                when (e.key) {
                    Key.DirectionLeft, Key.MediaRewind -> stepSeek(-1)
                    Key.DirectionRight, Key.MediaFastForward -> stepSeek(1)
                    Key.DirectionCenter, Key.Enter, Key.MediaPlayPause, Key.Spacebar -> togglePause()
                    Key.DirectionUp -> changeVolume(10)
                    Key.DirectionDown -> changeVolume(-10)
                    // Cycles 0, 1 and 2, which index Fit, Fill and Zoom in the bottom bar's list.
                    Key.Menu -> aspectMode = (aspectMode + 1) % 3
                    else -> return@onKeyEvent false
                }
                true
            }
            .pointerInput(Unit) {
                // Holds the fraction of a level step left over between drag events, and is reset
                // at each drag start.
                var dragged = 0f
                detectVerticalDragGestures(onDragStart = { dragged = 0f }) { change, dy ->
                    // A drag over the full height moves the level by 100.
                    dragged -= dy / size.height * 100f
                    // An upward drag has a negative dy, so it raises the level. toInt truncates
                    // toward zero: on a 1000 px tall view, a 25 px move up gives 2.5, applies 2
                    // and keeps 0.5.
                    val steps = dragged.toInt()
                    if (steps != 0) {
                        dragged -= steps
                        // The pointer's current x picks the control: left half brightness, right
                        // half volume.
                        if (change.position.x < size.width / 2) changeBrightness(steps) else changeVolume(steps)
                    }
                }
            },
        contentAlignment = Alignment.Center
    ) {
        PlayerSurface(engine, url, false, exoPlayer, aspectMode, resumes, vlcManager, mpvManager, sysManager)
        PlayerStatus(uiState)
        levelLabel?.let {
            Text(
                it, color = uzairText, fontSize = 20.sp,
                modifier = Modifier.align(Alignment.TopCenter).padding(24.dp).background(Color(0x99000000)).padding(12.dp)
            )
        }
        Column(
            Modifier.align(Alignment.BottomCenter).fillMaxWidth().background(Color(0x99000000)).padding(16.dp)
        ) {
            Text(title, color = uzairText, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            // While a preview is pending, the bar and the time show its target instead of the
            // polled position.
            val shownMs = seekPreviewMs.value ?: positionMs
            // Progress is clamped to 0..1 and stays 0 until the duration is known.
            LinearProgressIndicator(
                progress = { if (durationMs > 0L) (shownMs.toFloat() / durationMs).coerceIn(0f, 1f) else 0f },
                color = uzairRed,
                modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp)
            )
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                Text(
                    if (paused) "Play" else "Pause", color = uzairGold, fontSize = 16.sp,
                    modifier = Modifier.clickable { togglePause() }
                )
                val delta = seekDeltaMs.value
                // The delta shows its sign and the formatPlayTime of its size, for example 4:10
                // (-0:30) / 1:30:00 for a preview 30 s back.
                Text(
                    formatPlayTime(shownMs) + (delta?.let { " (" + (if (it < 0) "-" else "+") + formatPlayTime(kotlin.math.abs(it)) + ")" } ?: "") +
                        " / " + formatPlayTime(durationMs),
                    color = uzairText, fontSize = 16.sp
                )
                Text(
                    "Aspect: " + listOf("Fit", "Fill", "Zoom")[aspectMode], color = uzairTextSecondary, fontSize = 16.sp,
                    modifier = Modifier.clickable { aspectMode = (aspectMode + 1) % 3 }
                )
            }
        }
    }
}
