/*
 * Root Compose UI that shows the intro until it reports done, then the activation screen unless
 * the activation status is exactly "active", and otherwise a stack-based navigator over AppScreen
 * values. The last entry of screenStack is the screen rendered; pushScreen appends, and popScreen
 * drops the last entry and may stop playback. Four player managers are created once in the active
 * branch and shared by the Live TV list and both player screens. They are released when that
 * branch leaves composition and on every ON_PAUSE, and the keep-screen-on window flag is held
 * while the branch is composed.
 */
package com.lorsalin.tv

import android.app.Activity
import android.view.WindowManager
import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.lorsalin.tv.data.FavoritesStore
import com.lorsalin.tv.data.LiveChannel
import com.lorsalin.tv.data.MpvPlayerManager
import com.lorsalin.tv.data.SeriesItem
import com.lorsalin.tv.data.SharedPlayerManager
import com.lorsalin.tv.data.SysPlayerManager
import com.lorsalin.tv.data.VlcPlayerManager
import com.lorsalin.tv.ui.ContentViewModel
import com.lorsalin.tv.ui.DownloadsScreen
import com.lorsalin.tv.ui.FavouritesScreen
import com.lorsalin.tv.ui.IntroScreen
import com.lorsalin.tv.ui.LiveTvPlayerScreen
import com.lorsalin.tv.ui.LiveTvScreen
import com.lorsalin.tv.ui.MoviesScreen
import com.lorsalin.tv.ui.NotificationsScreen
import com.lorsalin.tv.ui.SearchScreen
import com.lorsalin.tv.ui.SeriesDetailScreen
import com.lorsalin.tv.ui.SeriesScreen
import com.lorsalin.tv.ui.SettingsScreen
import com.lorsalin.tv.ui.VodPlayerScreen

@Composable
internal fun MainActivityContent() {
    // viewModel() returns the instance held by the nearest ViewModelStoreOwner, so recomposition
    // reuses the same ActivationViewModel instead of creating a new one.
    val activationViewModel: ActivationViewModel = viewModel()
    val activationState by activationViewModel.uiState.collectAsState()
    // Held with remember rather than rememberSaveable, so the intro plays again whenever this
    // composition is recreated.
    val introDone = remember { mutableStateOf(false) }

    if (!introDone.value) {
        IntroScreen(onIntroDone = { introDone.value = true })
    } else if (activationState.status == "active") {
        // The content view model and all player managers exist only in this branch; if the status
        // stops being "active", they leave composition with it.
        val contentViewModel: ContentViewModel = viewModel()
        // remember keeps these four manager instances across recompositions so every screen below
        // drives the same engines.
        val playerManager = remember { SharedPlayerManager() }
        val vlcManager = remember { VlcPlayerManager() }
        val mpvManager = remember { MpvPlayerManager() }
        val sysManager = remember { SysPlayerManager() }

        // Keyed on Unit, so it runs once per entry into the active branch, and onDispose releases
        // all four managers when the branch goes away.
        DisposableEffect(Unit) {
            onDispose {
                playerManager.release()
                vlcManager.release()
                mpvManager.release()
                sysManager.release()
            }
        }

        val context = LocalContext.current
        // Built from the application context so the store does not hold the activity.
        val favoritesStore = remember { FavoritesStore(context.applicationContext) }
        // The selected category and last channel are hoisted here because LiveTvScreen leaves
        // composition while a player is pushed, and these values must still be there on return.
        val selectedLiveCategoryIdState = remember { mutableStateOf<String?>(null) }
        val lastPlayedLiveState = remember { mutableStateOf<LiveChannel?>(null) }
        // The stack starts as [Home], and popScreen never removes the last entry, so last() always
        // has an element.
        val screenStack = remember { mutableStateOf<List<AppScreen>>(listOf(AppScreen.Home)) }
        val currentScreen = screenStack.value.last()

        fun pushScreen(screen: AppScreen) {
            // Assigning a new list, not mutating the old one, is what makes Compose see the change
            // and recompose; pushing the same screen twice is allowed.
            screenStack.value = screenStack.value + screen
        }

        // Each engine is stopped in its own try, so an exception from one does not skip the
        // others.
        fun stopAllPlayback() {
            try { playerManager.stopActive() } catch (_: Exception) {}
            try { vlcManager.stop() } catch (_: Exception) {}
            try { mpvManager.stop() } catch (_: Exception) {}
            try { sysManager.stop() } catch (_: Exception) {}
        }

        // For [Home, LiveTv, Player(live)], the stack becomes [Home, LiveTv] with the stream still
        // running. For [Home, LiveTv] it becomes [Home] and playback stops. For [Home, Movies,
        // Player(vod)], playback stops.
        fun popScreen() {
            if (screenStack.value.size > 1) {
                val closing = screenStack.value.last()
                // The screen being returned to is read before dropLast, while it is still second
                // from the end.
                val resumingTarget = screenStack.value[screenStack.value.size - 2]
                screenStack.value = screenStack.value.dropLast(1)
                // Returning from a live player to the Live TV list keeps the stream running.
                val keepLivePlayback = closing is AppScreen.Player && closing.isLive
                        && resumingTarget is AppScreen.LiveTv
                // Closing any other screen, such as Movies or Settings, leaves playback alone.
                if (!keepLivePlayback && (closing is AppScreen.Player
                        || closing is AppScreen.LiveTv)) {
                    stopAllPlayback()
                }
            }
        }

        // The flag is added while the active branch is shown and cleared on dispose; a
        // non-Activity context skips both steps.
        DisposableEffect(Unit) {
            if (context is Activity) {
                context.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
            onDispose {
                if (context is Activity) {
                    context.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                }
            }
        }

        val lifecycleOwner = LocalLifecycleOwner.current
        // Keyed on the lifecycle owner, so the observer is moved if the owner changes and removed
        // when the effect leaves.
        DisposableEffect(lifecycleOwner) {
            val observer = LifecycleEventObserver { _, event ->
                when (event) {
                    // On pause all engines are stopped and released, but the screen stack is not
                    // changed, so a Player entry is still current on return.
                    Lifecycle.Event.ON_PAUSE -> {
                        stopAllPlayback()
                        playerManager.release()
                        vlcManager.release()
                        mpvManager.release()
                        sysManager.release()
                    }
                    else -> { }
                }
            }
            lifecycleOwner.lifecycle.addObserver(observer)
            onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
        }

        // engineKind defaults to "vod"; only the series detail screen passes "series", and only
        // VodPlayerScreen receives it.
        fun playStream(url: String, title: String, isLive: Boolean, engineKind: String = "vod") {
            pushScreen(AppScreen.Player(url, title, isLive, engineKind))
        }

        fun openSeries(series: SeriesItem) {
            pushScreen(AppScreen.SeriesDetail(series))
        }

        // System back uses the same pop as the on-screen Back buttons.
        BackHandler(enabled = screenStack.value.size > 1) {
            popScreen()
        }
        // Binding the value to screen lets each branch smart-cast it and read that screen's
        // fields.
        when (val screen = currentScreen) {
            is AppScreen.Home -> {
                // onNavigate pushes whatever AppScreen the home screen chooses, with no check for
                // duplicates.
                HomeScreen(
                    announcement = activationState.announcement,
                    updateInfo = activationState.updateInfo,
                    updateDownload = activationState.updateDownload,
                    onDismissAnnouncement = { activationViewModel.dismissAnnouncement() },
                    onStartUpdate = { activationViewModel.startUpdateDownload() },
                    onInstallUpdate = { activationViewModel.openUpdateInstaller() },
                    onDismissUpdate = { activationViewModel.dismissUpdate() },
                    onCancelUpdate = { activationViewModel.cancelUpdateDownload() },
                    onNavigate = { target -> pushScreen(target) },
                )
            }
            is AppScreen.LiveTv -> {
                // Fullscreen playback pushes a live Player, which is the one case where popScreen
                // keeps the stream running on return here.
                LiveTvScreen(
                    contentViewModel = contentViewModel,
                    favoritesStore = favoritesStore,
                    playerManager = playerManager,
                    vlcManager = vlcManager,
                    mpvManager = mpvManager,
                    sysManager = sysManager,
                    selectedCategoryId = selectedLiveCategoryIdState.value,
                    onCategorySelected = { selectedLiveCategoryIdState.value = it },
                    selectedChannel = lastPlayedLiveState.value,
                    onChannelSelected = { lastPlayedLiveState.value = it },
                    onBack = { popScreen() },
                    onPlayFullscreen = { url, name -> playStream(url, name, isLive = true) },
                )
            }
            is AppScreen.Movies -> {
                MoviesScreen(
                    contentViewModel = contentViewModel,
                    favoritesStore = favoritesStore,
                    onBack = { popScreen() },
                    onPlay = { url, name -> playStream(url, name, isLive = false) },
                )
            }
            is AppScreen.Series -> {
                SeriesScreen(
                    contentViewModel = contentViewModel,
                    favoritesStore = favoritesStore,
                    onBack = { popScreen() },
                    onOpenDetail = ::openSeries,
                    onPlay = { url, name -> playStream(url, name, isLive = false) },
                )
            }
            is AppScreen.SeriesDetail -> {
                // The series held in the SeriesDetail entry is passed as given, and playback from
                // it uses the "series" engine kind.
                SeriesDetailScreen(
                    series = screen.series,
                    contentViewModel = contentViewModel,
                    onBack = { popScreen() },
                    onPlay = { url, name -> playStream(url, name, isLive = false, engineKind = "series") },
                )
            }
            is AppScreen.Search -> {
                SearchScreen(
                    contentViewModel = contentViewModel,
                    onBack = { popScreen() },
                    onPlay = { url, name -> playStream(url, name, isLive = false) },
                    onOpenSeries = { series -> openSeries(series) },
                )
            }
            is AppScreen.Favourites -> {
                // A live favourite opens a live Player, but popping back lands on Favourites
                // rather than LiveTv, so its playback is stopped. A series id missing from the
                // loaded content, or null content, does nothing.
                FavouritesScreen(
                    favoritesStore = favoritesStore,
                    contentViewModel = contentViewModel,
                    onBack = { popScreen() },
                    onPlay = { url, name -> playStream(url, name, isLive = false) },
                    onPlayLive = { url, name -> playStream(url, name, isLive = true) },
                    // A series favourite opens when its series is among the loaded content.
                    onOpenSeriesId = { id ->
                        contentViewModel.state.value.content?.seriesItems?.firstOrNull { it.id == id }?.let(::openSeries)
                    },
                )
            }
            is AppScreen.Notifications -> {
                NotificationsScreen(onBack = { popScreen() })
            }
            is AppScreen.Settings -> {
                // Settings gets both view models, so activation and content state can be changed
                // from one screen.
                SettingsScreen(
                    activationViewModel = activationViewModel,
                    viewModel = contentViewModel,
                    onBack = { popScreen() },
                )
            }
            is AppScreen.Downloads -> {
                DownloadsScreen(
                    onBack = { popScreen() },
                )
            }
            is AppScreen.Player -> {
                // isLive alone picks the player screen, and the live player is not given
                // engineKind.
                if (screen.isLive) {
                    LiveTvPlayerScreen(
                        url = screen.url,
                        title = screen.title,
                        playerManager = playerManager,
                        vlcManager = vlcManager,
                        mpvManager = mpvManager,
                        sysManager = sysManager,
                        onBack = {
                            popScreen()
                        },
                    )
                } else {
                    VodPlayerScreen(
                        url = screen.url,
                        title = screen.title,
                        playerManager = playerManager,
                        vlcManager = vlcManager,
                        mpvManager = mpvManager,
                        sysManager = sysManager,
                        onBack = { popScreen() },
                        engineKind = screen.engineKind,
                    )
                }
            }
        }
    } else {
        // Any status other than "active", including one not loaded yet, shows activation.
        ActivationScreen(viewModel = activationViewModel)
    }
}
