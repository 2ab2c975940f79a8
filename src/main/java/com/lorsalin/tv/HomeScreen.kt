/*
 * Draws the post-activation home screen: a top bar, tiles with content counts, a reload card,
 * placeholder sections and the update dialog. The counts and customer name are collected from a
 * HomeViewModel obtained with viewModel(). The announcement and update state instead arrive as
 * parameters, each with callbacks to the caller. Navigation leaves through onNavigate with an
 * AppScreen, while reloads go to the view model. AnnouncementBar keeps its own dismissed flag tied
 * to the current announcement text, and HomeTile draws remote focus as a thicker red edge.
 */
package com.lorsalin.tv

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.lorsalin.tv.ui.theme.uzairCard
import com.lorsalin.tv.ui.theme.uzairCardEdge
import com.lorsalin.tv.ui.theme.uzairGold
import com.lorsalin.tv.ui.theme.uzairRed
import com.lorsalin.tv.ui.theme.uzairText
import com.lorsalin.tv.ui.theme.uzairTextSecondary

/** Start screen after activation: navigation, content counts, the announcement and the update prompt. */
@Composable
fun HomeScreen(
    announcement: String?,
    updateInfo: UpdateInfo?,
    updateDownload: UpdateDownloadState,
    onDismissAnnouncement: () -> Unit,
    onStartUpdate: () -> Unit,
    onInstallUpdate: () -> Unit,
    onDismissUpdate: () -> Unit,
    onCancelUpdate: () -> Unit,
    onNavigate: (AppScreen) -> Unit,
) {
    // viewModel() returns the instance held by the nearest ViewModelStoreOwner, so the same
    // HomeViewModel survives recomposition.
    val viewModel: HomeViewModel = viewModel()
    // Each emission of counts or customerName recomposes the screen with the new values.
    val counts by viewModel.counts.collectAsState()
    val customerName by viewModel.customerName.collectAsState()

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(Color(0xFF0A1230), Color(0xFF0D0D1E), Color(0xFF1B0B2E))))
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp, vertical = 12.dp),
    ) {
        // The weighted Spacer pushes the navigation buttons and icons to the right edge, after the
        // title and the optional name.
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(stringResource(R.string.home_title), color = uzairText, fontSize = 26.sp, fontWeight = FontWeight.Bold)
            customerName?.let {
                Spacer(Modifier.width(12.dp))
                // The do-nothing callback makes the name clickable, and so reachable by remote
                // focus, but clicking it has no effect.
                Text(it, color = uzairGold, fontSize = 16.sp, modifier = Modifier.clickable(onClick = HomeCustomerNameNoOp))
            }
            Spacer(Modifier.weight(1f))
            // Live TV, Movies and Series use the same click classes as the matching tiles below,
            // each given onNavigate.
            NavButton(R.string.home_nav_live_tv, HomeLiveTvClick(onNavigate))
            NavButton(R.string.home_nav_movies, HomeMoviesClick(onNavigate))
            NavButton(R.string.home_nav_series, HomeSeriesClick(onNavigate))
            NavButton(R.string.home_nav_search, HomeSearchNavClick(onNavigate))
            // Favourites has no tile; its only entry point is this inline navigation call.
            NavButton(R.string.home_nav_favourites) { onNavigate(AppScreen.Favourites) }
            NavButton(R.string.home_nav_settings, HomeSettingsNavClick(onNavigate))
            // Notifications and Downloads are reachable only from these top-bar icons.
            IconButton(onClick = { onNavigate(AppScreen.Notifications) }) {
                Icon(Icons.Filled.Notifications, contentDescription = "Notifications", tint = uzairText)
            }
            IconButton(onClick = { onNavigate(AppScreen.Downloads) }) {
                Icon(Icons.Filled.Download, contentDescription = "Downloads", tint = uzairText)
            }
            // The reload icon and the reload card below use different click classes, both given
            // the view model.
            IconButton(onClick = HomeRefreshClick(viewModel)) {
                Icon(Icons.Filled.Refresh, contentDescription = "Reload", tint = uzairText)
            }
        }
        Spacer(Modifier.height(12.dp))
        // The bar is always composed; with no announcement, or once it is dismissed, it shows the
        // empty placeholder text.
        AnnouncementBar(announcement, onDismissAnnouncement)
        Spacer(Modifier.height(16.dp))

        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // Each icon helper is called with a size and returns a composable lambda, which the
            // trailing () then invokes inside the tile's icon slot.
            HomeTile(stringResource(R.string.home_row_live_tv), counts.liveCount.toString(), HomeLiveTvClick(onNavigate)) { LiveTvIcon(36.dp)() }
            HomeTile(stringResource(R.string.home_row_movies), counts.vodCount.toString(), HomeMoviesClick(onNavigate)) { MovieIcon(36.dp)() }
            HomeTile(stringResource(R.string.home_row_series), counts.seriesCount.toString(), HomeSeriesClick(onNavigate)) { ClapperboardIcon(36.dp)() }
            // Search and Settings pass a null subtitle, so their tiles have no second line.
            HomeTile(stringResource(R.string.home_nav_search), null, HomeSearchClick(onNavigate)) {
                Icon(Icons.Filled.Search, contentDescription = null, modifier = Modifier.size(36.dp), tint = uzairGold)
            }
            HomeTile(stringResource(R.string.home_nav_settings), null, HomeSettingsClick(onNavigate)) {
                Icon(Icons.Filled.Settings, contentDescription = null, modifier = Modifier.size(36.dp), tint = uzairGold)
            }
        }
        Spacer(Modifier.height(12.dp))
        // Reload card: the message of the last reload, else the counts it found.
        val reloadStatus = when {
            // "…" while reloading overrides both the message and the counts.
            counts.reloading -> "…"
            // Example: with reloading false, message null and counts 120, 800 and 40, the card
            // shows the formatted string with those three numbers. A non-null message replaces
            // them.
            counts.message != null -> counts.message
            else -> stringResource(R.string.home_reloaded_format, counts.liveCount, counts.vodCount, counts.seriesCount)
        }
        // The reload card is the only full-width tile.
        HomeTile(stringResource(R.string.home_tap_to_reload), reloadStatus, HomeReloadClick(viewModel), Modifier.fillMaxWidth()) {
            Icon(Icons.Filled.Refresh, contentDescription = null, modifier = Modifier.size(36.dp), tint = uzairGold)
        }

        Spacer(Modifier.height(16.dp))
        Text(stringResource(R.string.home_row_continue_watching), color = uzairText, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        // The placeholder cards get do-nothing callbacks, so they still take focus and clicks
        // without doing anything.
        HomeTile(stringResource(R.string.home_empty_card), null, HomeContinueWatchingNoOp)
        Spacer(Modifier.height(16.dp))
        Text(stringResource(R.string.home_coming_next), color = uzairText, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            HomeTile(stringResource(R.string.home_design_note), null, HomeDesignNoteNoOp)
            HomeTile(stringResource(R.string.home_empty_card), null, HomeComingNextNoOp)
        }
    }

    // The update dialog shows whenever the caller passes non-null updateInfo; every action goes
    // back through the caller's callbacks, except opening settings.
    if (updateInfo != null) {
        // The same view model instance MainActivityContent holds; only it can open the settings.
        val activationViewModel: ActivationViewModel = viewModel()
        // Later, Now and Install map straight to the caller's callbacks.
        AppUpdateDialog(
            info = updateInfo,
            downloadState = updateDownload,
            onLater = onDismissUpdate,
            onNow = onStartUpdate,
            onInstall = onInstallUpdate,
            onOpenSettings = { activationViewModel.openUnknownSourcesSettings() },
            // The failed download is dropped before a new one starts.
            onRetry = { onCancelUpdate(); onStartUpdate() },
        )
    }
}

/**
 * label is a string resource id, resolved when composed.
 */
@Composable
private fun NavButton(label: Int, onClick: () -> Unit) {
    TextButton(onClick = onClick) { Text(stringResource(label), color = uzairText, fontSize = 15.sp) }
}

/**
 * Shared tile for counts, search, settings and placeholders; the icon slot and the subtitle are
 * both optional.
 */
@Composable
private fun HomeTile(
    title: String,
    subtitle: String?,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    icon: (@Composable () -> Unit)? = null,
) {
    // A TV remote gives no hover, so focus draws the red edge.
    var focused by remember { mutableStateOf(false) }
    // onFocusChanged comes before clickable so it sees the clickable's focus. A focused tile's
    // border goes from 1.dp edge colour to 2.dp red.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = modifier
            .background(uzairCard, RoundedCornerShape(14.dp))
            .border(if (focused) 2.dp else 1.dp, if (focused) uzairRed else uzairCardEdge, RoundedCornerShape(14.dp))
            .onFocusChanged { focused = it.isFocused }
            .clickable(onClick = onClick)
            .padding(16.dp),
    ) {
        // The spacer is added only with an icon, so a tile without one starts with its text at the
        // padding.
        if (icon != null) {
            icon()
            Spacer(Modifier.width(12.dp))
        }
        Column {
            Text(title, color = uzairText, fontSize = 17.sp, fontWeight = FontWeight.Bold)
            if (subtitle != null) Text(subtitle, color = uzairTextSecondary, fontSize = 14.sp)
        }
    }
}

/** The announcement scrolls right to left across the bar; dismissing hides it at once. */
@Composable
private fun AnnouncementBar(announcement: String?, onDismissAnnouncement: () -> Unit) {
    // The flag is keyed on the text, so new announcement text resets dismissed to false and shows
    // again, even after the previous one was dismissed.
    val dismissed = remember(announcement) { mutableStateOf(false) }
    // text is null both when there is no announcement and after a dismiss; the two cases look the
    // same.
    val text = announcement?.takeIf { !dismissed.value }
    // The do-nothing click makes the bar focusable without giving it an action.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .fillMaxWidth()
            .background(uzairCard, RoundedCornerShape(12.dp))
            .clickable(onClick = HomeAnnouncementBarNoOp)
            .padding(horizontal = 12.dp, vertical = 6.dp),
    ) {
        if (text == null) {
            Text(stringResource(R.string.home_announcement_empty), color = uzairTextSecondary, fontSize = 15.sp,
                modifier = Modifier.padding(vertical = 12.dp))
        } else {
            // BoxWithConstraints exposes the bar's maximum width in pixels for the animation's
            // start point. clipToBounds hides the text while it is outside the bar.
            BoxWithConstraints(Modifier.weight(1f).clipToBounds()) {
                // textWidth is 0 until the text is first measured, then it holds the text's full
                // unwrapped width.
                var textWidth by remember { mutableFloatStateOf(0f) }
                // The offset runs linearly from the bar width to minus the text width over 15 s,
                // then restarts. Example: a 1000 px bar and a 3000 px text travel from 1000 to
                // -3000, so the text enters from the right and leaves fully off the left.
                val offsetPx = rememberInfiniteTransition(label = "announcement").animateFloat(
                    initialValue = constraints.maxWidth.toFloat(),
                    targetValue = -textWidth,
                    animationSpec = infiniteRepeatable(tween(15_000, easing = LinearEasing)),
                    label = "announcementOffset",
                )
                Box(Modifier.fillMaxWidth().height(24.dp)) {
                    // wrapContentWidth with unbounded true lets the text measure wider than the
                    // bar, so onSizeChanged reports its full width. maxLines 1 and softWrap false
                    // keep it on one line.
                    Text(
                        text, color = uzairText, fontSize = 16.sp, maxLines = 1, softWrap = false,
                        modifier = Modifier
                            .wrapContentWidth(align = Alignment.Start, unbounded = true)
                            .onSizeChanged { textWidth = it.width.toFloat() }
                            .offset(AnnouncementOffset(offsetPx)),
                    )
                }
            }
            // Keyed on the dismissed holder, so one click object is kept per holder and rebuilt
            // when a new announcement replaces it.
            val dismissClick = remember(dismissed) { HomeDismissAnnouncementClick(dismissed) }
            // The local flag is set first, hiding the text at once, then the caller is told.
            IconButton(onClick = { dismissClick(); onDismissAnnouncement() }) {
                Icon(Icons.Filled.Close, contentDescription = "Dismiss", tint = uzairText)
            }
        }
    }
}
