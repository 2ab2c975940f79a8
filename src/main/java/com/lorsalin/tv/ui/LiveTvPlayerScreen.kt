package com.lorsalin.tv.ui

import android.content.Context
import android.view.SurfaceView
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import com.lorsalin.tv.data.MpvPlayerManager
import com.lorsalin.tv.data.PlayerSettings
import com.lorsalin.tv.data.PlayerUiState
import com.lorsalin.tv.data.SharedPlayerManager
import com.lorsalin.tv.data.SysPlayerManager
import com.lorsalin.tv.data.VlcPlayerManager
import com.lorsalin.tv.ui.theme.uzairRed
import com.lorsalin.tv.ui.theme.uzairText

/**
 * Full-screen live player on the live engine chosen in settings. Leaving it only unbinds the view;
 * MainActivityContent decides whether the stream stops.
 */
@Composable
fun LiveTvPlayerScreen(
    url: String,
    title: String,
    playerManager: SharedPlayerManager,
    vlcManager: VlcPlayerManager,
    mpvManager: MpvPlayerManager,
    sysManager: SysPlayerManager,
    onBack: () -> Unit,
) {
    val ctx = LocalContext.current
    // Null until the settings first emit, so no engine starts before the chosen one is known.
    val settings by remember(ctx) { PlayerSettings.flow(ctx) }.collectAsState(initial = null)
    BackHandler(onBack = onBack)
    Box(Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.Center) {
        val s = settings ?: return@Box
        val engine = s.liveEngine
        val resumes = resumeCount()
        val exoPlayer = remember(engine, url, resumes) {
            if (engine == "exo") playerManager.playerFor(ctx, url, isLive = true, hlsFirst = s.liveStreamType == "hls") else null
        }
        val uiState by engineUiState(engine, playerManager, vlcManager, mpvManager, sysManager)
        PlayerSurface(engine, url, true, exoPlayer, 0, resumes, vlcManager, mpvManager, sysManager)
        PlayerStatus(uiState)
        Text(
            title, color = uzairText, fontSize = 22.sp, fontWeight = FontWeight.Bold,
            modifier = Modifier.align(Alignment.TopStart).background(Color(0x99000000)).padding(16.dp)
        )
    }
}

/**
 * How many times the activity has resumed after a pause. MainActivityContent's ON_PAUSE stops and
 * releases every engine, so the player screens key their stream on this: a resume asks the
 * engine's manager to play it again.
 */
@Composable
internal fun resumeCount(): Int {
    var count by remember { mutableIntStateOf(0) }
    var paused by remember { mutableStateOf(false) }
    LifecycleEventEffect(Lifecycle.Event.ON_PAUSE) { paused = true }
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { if (paused) { paused = false; count++ } }
    return count
}

@Composable
internal fun engineUiState(
    engine: String,
    playerManager: SharedPlayerManager,
    vlcManager: VlcPlayerManager,
    mpvManager: MpvPlayerManager,
    sysManager: SysPlayerManager,
): State<PlayerUiState> = when (engine) {
    "vlc" -> vlcManager.uiState
    "mpv" -> mpvManager.uiState
    "sys" -> sysManager.uiState
    else -> playerManager.uiState
}.collectAsState()

/** The manager's error, or a spinner while buffering. */
@Composable
internal fun PlayerStatus(uiState: PlayerUiState) {
    val error = uiState.error
    if (error != null) {
        Text(
            error, color = uzairText, fontSize = 18.sp, textAlign = TextAlign.Center,
            modifier = Modifier.background(Color(0xCC000000)).padding(16.dp)
        )
    } else if (uiState.isBuffering) {
        CircularProgressIndicator(color = uzairRed)
    }
}

/**
 * The engine's video view: a PlayerView bound to [exoPlayer] for "exo", else a SurfaceView the
 * engine's manager plays [url] on. [aspectMode] 0 fit, 1 fill, 2 zoom. A new [resumes] count
 * makes a new view, so the stream plays on it again.
 */
@Composable
internal fun PlayerSurface(
    engine: String,
    url: String,
    isLive: Boolean,
    exoPlayer: ExoPlayer?,
    aspectMode: Int,
    resumes: Int,
    vlcManager: VlcPlayerManager,
    mpvManager: MpvPlayerManager,
    sysManager: SysPlayerManager,
) {
    key(engine, url, resumes) {
        if (engine == "exo") {
            AndroidView(
                factory = { PlayerView(it).apply { useController = false } },
                modifier = Modifier.fillMaxSize(),
                onRelease = DetachGesturePlayerView,
                update = { view ->
                    view.player = exoPlayer
                    view.resizeMode = when (aspectMode) {
                        1 -> AspectRatioFrameLayout.RESIZE_MODE_FILL
                        2 -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                        else -> AspectRatioFrameLayout.RESIZE_MODE_FIT
                    }
                }
            )
        } else {
            EngineSurface(engine, url, isLive, vlcManager, mpvManager, sysManager) {
                when (engine) {
                    "vlc" -> vlcManager.setVideoScale(aspectMode)
                    "mpv" -> mpvManager.setVideoZoom(aspectMode)
                }
            }
        }
    }
}

/**
 * A SurfaceView that the SurfaceView engine [engine] plays [url] on, again whenever [url] changes;
 * [update] is the view's AndroidView update. Leaving it only unbinds the view.
 */
@Composable
internal fun EngineSurface(
    engine: String, url: String, isLive: Boolean,
    vlcManager: VlcPlayerManager, mpvManager: MpvPlayerManager, sysManager: SysPlayerManager,
    update: (SurfaceView) -> Unit,
) {
    val ctx = LocalContext.current
    var surface by remember { mutableStateOf<SurfaceView?>(null) }
    AndroidView(
        factory = { SurfaceView(it).also { view -> surface = view } },
        modifier = Modifier.fillMaxSize(),
        onRelease = { detachSurface(engine, vlcManager, mpvManager, sysManager) },
        update = update,
    )
    // Played from an effect, so after the view this one replaces has been unbound.
    LaunchedEffect(surface, url) { surface?.let { playOnSurface(engine, ctx, url, isLive, it, vlcManager, mpvManager, sysManager) } }
}

/** Plays [url] on [view] through the SurfaceView engine [engine]: "vlc", "mpv", else the system player. */
internal fun playOnSurface(
    engine: String, ctx: Context, url: String, isLive: Boolean, view: SurfaceView,
    vlcManager: VlcPlayerManager, mpvManager: MpvPlayerManager, sysManager: SysPlayerManager,
) {
    when (engine) {
        "vlc" -> vlcManager.play(ctx, url, isLive, view)
        "mpv" -> mpvManager.play(ctx, url, isLive, view)
        else -> sysManager.play(ctx, url, isLive, view)
    }
}

/** Unbinds the SurfaceView engine [engine]'s view; the stream plays on. */
internal fun detachSurface(engine: String, vlcManager: VlcPlayerManager, mpvManager: MpvPlayerManager, sysManager: SysPlayerManager) {
    when (engine) {
        "vlc" -> vlcManager.detachSurface()
        "mpv" -> mpvManager.detachSurface()
        else -> sysManager.detachSurface()
    }
}
