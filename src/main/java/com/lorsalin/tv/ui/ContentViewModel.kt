package com.lorsalin.tv.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lorsalin.tv.data.ContentCache
import com.lorsalin.tv.data.ContentRepository
import com.lorsalin.tv.data.DeviceStore
import com.lorsalin.tv.data.LoadedContent
import com.lorsalin.tv.data.PlaylistPayload
import com.lorsalin.tv.data.SeriesDetail
import com.lorsalin.tv.data.SeriesItem
import com.lorsalin.tv.data.createPanelApi
import com.lorsalin.tv.data.load
import com.lorsalin.tv.data.loadLive
import com.lorsalin.tv.data.loadVodAndSeries
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Drives the content screens from one state flow; a load serves cached content when it can and
 * refreshes it in the background when it is stale.
 */
class ContentViewModel(application: Application) : AndroidViewModel(application) {

    private val deviceStore = DeviceStore(application)
    private val api = createPanelApi()
    private val repository = ContentRepository()
    private val cache = ContentCache(application)

    private val _state = MutableStateFlow(ContentUiState())
    val state: StateFlow<ContentUiState> = _state.asStateFlow()

    /** Admin "content mode", fetched in [load]. */
    private val _contentMode = MutableStateFlow<String?>(null)
    val contentMode: StateFlow<String?> = _contentMode.asStateFlow()

    /** Full season/episode detail for the series browser's detail panel. */
    private val _seriesDetail = MutableStateFlow<SeriesDetail?>(null)
    val seriesDetail: StateFlow<SeriesDetail?> = _seriesDetail.asStateFlow()
    private val _seriesDetailLoading = MutableStateFlow(false)
    val seriesDetailLoading: StateFlow<Boolean> = _seriesDetailLoading.asStateFlow()

    /** The last playlist we loaded, kept so on-demand loads (e.g. series episodes)
     *  can reuse its credentials after the initial load has finished. */
    private var lastPlaylist: PlaylistPayload? = null
    private var seriesDetailJob: Job? = null

    init {
        // Construction starts the first load with the cache allowed, so a cached copy can appear
        // before any network result.
        load(forceRefresh = false)
    }

    fun setContentMode(mode: String?) { _contentMode.value = mode }

    /**
     * @param forceRefresh when true, skips the cached copy and fetches fresh
     *                     data from the network.
     */
    fun load(forceRefresh: Boolean = false) {
        // While the state reports loading or refreshing, a call returns without starting another
        // fetch, so a Reload tap during a background refresh does nothing.
        if (_state.value.loading || _state.value.refreshing) return
        viewModelScope.launch {
            try {
                val identity = deviceStore.getOrCreateIdentity()
                // Capture the admin content mode; a failure here is ignored.
                runCatching { api.contentMode("get_state", identity.deviceKey).mode }
                    .getOrNull()?.let { _contentMode.value = it }
                val check = api.check(
                    key = identity.deviceKey,
                    did = identity.deviceId,
                    fp = identity.fingerprint.takeIf { it.isNotBlank() }
                )

                val playlist = check.playlist
                // The status match ignores case, and a null status counts as inactive, so a
                // playlist is ignored unless the status is exactly "active" in some case.
                if (playlist == null || check.status?.lowercase() != "active") {
                    // No playlist assigned yet (or the device isn't active). Show a
                    // friendly message instead of the raw backend error string.
                    _state.update {
                        it.copy(
                            loading = false,
                            refreshing = false,
                            loaded = true,
                            error = "No playlist assigned yet — add a playlist in " +
                                "the admin panel, then tap Reload.",
                            content = LoadedContent(),
                        )
                    }
                    return@launch
                }
                // Set only after the active check, so an inactive result later leaves series
                // detail using the previous playlist.
                lastPlaylist = playlist

                val key = ContentCache.playlistKey(playlist, check.playlistVersion)

                // 1) Serve the cached copy immediately (stale-while-revalidate) so
                //    app launch shows CONTENT, not a spinner. Skipped on forceRefresh.
                val cached = if (forceRefresh) null else cache.load(key)
                // A stale copy is not discarded; it falls through to be shown and then refreshed.
                if (cached != null && cache.isFresh(cached)) {
                    // Fresh — nothing to download at all.
                    _state.update {
                        it.copy(loading = false, refreshing = false,
                            loaded = true, error = null, content = cached.content)
                    }
                    return@launch
                }
                if (cached != null) {
                    // Stale — show it now, then refresh silently in the background.
                    _state.update {
                        it.copy(loading = false, refreshing = true,
                            loaded = true, error = null, content = cached.content)
                    }
                    // Failures are caught here rather than in the outer catch, so the stale
                    // content stays visible with its error already cleared.
                    val fresh = runCatching { repository.load(playlist) }.getOrNull()
                    // An empty result counts as a failure, so a temporarily empty response never
                    // replaces or overwrites the stale cached copy on screen.
                    if (fresh == null || fresh.isEmpty) {
                        // Refresh failed or came back empty — keep the cached view.
                        _state.update { it.copy(refreshing = false) }
                        return@launch
                    }
                    cache.save(fresh, key)
                    _state.update {
                        it.copy(refreshing = false, error = null, content = fresh)
                    }
                    return@launch
                }

                // 2) Cold load — no cache yet. For Xtream, paint the FAST live set
                //    first, then VOD + series in the background. Non-Xtream parses
                //    the whole playlist in one pass.
                _state.update { it.copy(loading = true, refreshing = false, error = null) }
                // Unlike the Xtream branch, this load is not wrapped, so its failure goes to the
                // outer catch.
                val full: LoadedContent = if (playlist.type?.lowercase() != "xtream") {
                    repository.load(playlist)
                } else {
                    // A live failure becomes an empty set so VOD and series can still be fetched
                    // and shown.
                    var live = runCatching { repository.loadLive(playlist) }
                        .getOrNull() ?: LoadedContent()
                    // Show live TV as soon as it loads.
                    _state.update {
                        it.copy(loading = false, refreshing = true,
                            loaded = true, error = null, content = live)
                    }
                    // If this fails, the result is live-only, and that partial set is still cached
                    // below when non-empty, so later launches serve it until it goes stale.
                    val rest = runCatching { repository.loadVodAndSeries(playlist) }.getOrNull()
                    if (rest != null) {
                        live = live.copy(
                            vodCategories = rest.vodCategories, vodItems = rest.vodItems,
                            seriesCategories = rest.seriesCategories, seriesItems = rest.seriesItems,
                        )
                    }
                    live
                }
                // Persist the final set and settle into the idle state. Only cache
                // NON-empty results — a failed/empty parse must never be frozen into
                // the cache.
                if (!full.isEmpty) cache.save(full, key)
                _state.update {
                    it.copy(
                        loading = false,
                        refreshing = false,
                        loaded = true,
                        error = if (full.isEmpty)
                            "Playlist is empty — no channels, movies or series were found in it."
                        else null,
                        content = full,
                    )
                }
            } catch (e: Exception) {
                // Keep any previously-loaded / cached content on screen; only
                // show a friendly message if we have nothing to display at all
                // (instead of dumping the raw backend error string).
                _state.update {
                    it.copy(
                        loading = false,
                        refreshing = false,
                        loaded = true,
                        error = if (it.content?.isEmpty ?: true)
                            "Could not load the playlist. Please check your connection and tap Reload."
                        else it.error, // a background refresh failed — keep the cached view
                    )
                }
            }
        }
    }

    /** Load a series' full season/episode detail (fetched on demand). */
    fun loadSeriesDetail(series: SeriesItem) {
        // Cleared before the early returns so an earlier series' detail never shows for a new
        // selection, even when no fetch follows.
        _seriesDetail.value = null
        val playlist = lastPlaylist ?: return
        // Series detail is fetched only for Xtream playlists; for others it stays null and the
        // loading flag is never raised.
        if (playlist.type?.lowercase() != "xtream") return
        // An earlier selection's fetch is cancelled; once cancelled it leaves both flows alone.
        seriesDetailJob?.cancel()
        seriesDetailJob = viewModelScope.launch {
            _seriesDetailLoading.value = true
            try {
                _seriesDetail.value = repository.loadSeriesDetail(
                    playlist.host, playlist.username, playlist.password, series
                )
            } catch (e: Exception) {
                if (isActive) _seriesDetail.value = null
            } finally {
                // Reset in finally so the spinner stops whether the fetch succeeds or throws.
                if (isActive) _seriesDetailLoading.value = false
            }
        }
    }

    fun clearSeriesDetail() { _seriesDetail.value = null }
}
