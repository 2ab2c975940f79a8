package com.lorsalin.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.LiveTv
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.ui.PlayerView
import com.lorsalin.tv.data.MpvPlayerManager
import com.lorsalin.tv.data.PlayerSettings
import com.lorsalin.tv.data.SharedPlayerManager
import com.lorsalin.tv.data.SysPlayerManager
import com.lorsalin.tv.data.VlcPlayerManager
import com.lorsalin.tv.ui.theme.uzairGold
import com.lorsalin.tv.ui.theme.uzairText
import com.lorsalin.tv.ui.theme.uzairTextSecondary

/**
 * Plays a live stream in the Live TV preview box through the live engine chosen in settings.
 * Leaving the preview only unbinds the view, so the stream runs on into the full-screen player.
 */
@Composable
fun PreviewPlayer(
    streamUrl: String,
    title: String,
    playerManager: SharedPlayerManager,
    vlcManager: VlcPlayerManager,
    mpvManager: MpvPlayerManager,
    sysManager: SysPlayerManager,
    modifier: Modifier = Modifier,
    onFullscreen: () -> Unit,
) {
    val ctx = LocalContext.current
    // Null until the settings first emit, so no engine starts before the chosen one is known.
    val settings by remember(ctx) { PlayerSettings.flow(ctx) }.collectAsState(initial = null)
    val s = settings
    if (s == null) {
        PreviewPlaceholder(modifier)
        return
    }
    val engine = s.liveEngine
    val resumes = resumeCount()
    val uiState by engineUiState(engine, playerManager, vlcManager, mpvManager, sysManager)

    Box(
        modifier
            .clip(RoundedCornerShape(12.dp))
            .background(Color.Black)
            .clickable(onClick = onFullscreen),
        contentAlignment = Alignment.Center
    ) {
        // A new resume count makes a new view, so the stream plays on it again.
        key(engine, resumes) {
            if (engine == "exo") {
                AndroidView(
                    factory = { PlayerView(it).apply { useController = false } },
                    modifier = Modifier.fillMaxSize(),
                    onRelease = DetachPreviewPlayerView,
                    update = { view ->
                        view.contentDescription = title
                        view.player = playerManager.playerFor(
                            ctx, streamUrl, isLive = true, hlsFirst = s.liveStreamType == "hls"
                        )
                    }
                )
            } else {
                EngineSurface(engine, streamUrl, true, vlcManager, mpvManager, sysManager) { view -> view.contentDescription = title }
            }
        }
        PlayerStatus(uiState)
        Icon(
            Icons.Filled.Fullscreen, contentDescription = "Fullscreen", tint = uzairText,
            modifier = Modifier.align(Alignment.BottomEnd).padding(8.dp).size(28.dp)
        )
    }
}

/** Shown in the preview box while no channel is selected. */
@Composable
fun PreviewPlaceholder(modifier: Modifier = Modifier) {
    Box(
        modifier.clip(RoundedCornerShape(12.dp)).background(Color.Black),
        contentAlignment = Alignment.Center
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Icon(Icons.Filled.LiveTv, contentDescription = null, tint = uzairGold, modifier = Modifier.size(40.dp))
            Spacer(Modifier.height(8.dp))
            Text("Select a channel to preview", color = uzairTextSecondary, fontSize = 15.sp)
        }
    }
}
