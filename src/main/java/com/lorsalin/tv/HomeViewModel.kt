package com.lorsalin.tv

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.JsonParser
import com.lorsalin.tv.data.ContentCache
import com.lorsalin.tv.data.DeviceStore
import com.lorsalin.tv.data.createPanelApi
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Holds the Home screen state in two flows, the tile counts with their reloading flag and message,
 * and the customer name; counts load once on creation and again on each reloadCounts call.
 */
class HomeViewModel(application: Application) : AndroidViewModel(application) {
    private val deviceStore = DeviceStore(application)
    private val api = createPanelApi()
    private val cache = ContentCache(application)
    /**
     * Shared by the Xtream and M3U count requests; each response body is read whole into a string,
     * so the 30-second read timeout bounds how long a large download can stall.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * Written only from reloadCounts; its reloading flag also serves as the guard against starting
     * overlapping reloads.
     */
    private val _counts = MutableStateFlow(HomeCounts())
    val counts: StateFlow<HomeCounts> = _counts.asStateFlow()

    /**
     * Stays null until a check returns a non-blank name; a later blank or missing name keeps the
     * previous value.
     */
    private val _customerName = MutableStateFlow<String?>(null)
    val customerName: StateFlow<String?> = _customerName.asStateFlow()

    init {
        reloadCounts()
    }

    /** Counts for the Home quick-access tiles, taken from the cached content if present, otherwise from the assigned playlist. */
    fun reloadCounts() {
        // Skips the call while a reload is in flight; the flag is set inside the launched
        // coroutine and cleared on every exit path below.
        if (_counts.value.reloading) return
        viewModelScope.launch {
            // Clears any earlier message at the start so an old error does not stay visible during
            // the new reload.
            _counts.update { it.copy(reloading = true, message = null) }
            try {
                val id = deviceStore.getOrCreateIdentity()
                val check = api.check(id.deviceKey, id.deviceId, id.fingerprint.takeIf { it.isNotBlank() })
                check.customerName?.takeIf { it.isNotBlank() }?.let { name -> _customerName.value = name }
                val pl = check.playlist
                // Status is compared case-insensitively, so "Active" passes; a missing status or
                // playlist ends with the no-playlist message and leaves the earlier counts in
                // place.
                if (pl == null || check.status?.lowercase() != "active") {
                    _counts.update { it.copy(reloading = false, message = getApplication<Application>().getString(R.string.home_no_playlist)) }
                    return@launch
                }
                // The key combines the playlist with its version, so a new version misses and
                // falls through to a network count, whose result is not stored in the cache here.
                val cached = cache.load(ContentCache.playlistKey(pl, check.playlistVersion))
                if (cached != null) {
                    _counts.update {
                        it.copy(
                            liveCount = cached.content.liveChannels.size,
                            vodCount = cached.content.vodItems.size,
                            seriesCount = cached.content.seriesItems.size,
                            reloading = false,
                        )
                    }
                    return@launch
                }
                // Counting makes blocking network calls, so it runs on the IO dispatcher.
                val result = withContext(Dispatchers.IO) {
                    countPlaylist(pl.type, pl.url, pl.host, pl.username, pl.password)
                }
                _counts.update {
                    it.copy(
                        liveCount = result.first,
                        vodCount = result.second,
                        seriesCount = result.third,
                        reloading = false,
                    )
                }
            } catch (e: Exception) {
                // Any exception from the check, the cache or the counting ends here; counts keep
                // their previous values and only reloading and message change.
                _counts.update { it.copy(reloading = false, message = getApplication<Application>().getString(R.string.home_reload_error)) }
            }
        }
    }

    /**
     * Any type other than "xtream" in any letter case, including null, is treated as an M3U url.
     */
    suspend fun countPlaylist(type: String?, url: String?, host: String?, username: String?, password: String?): Triple<Int, Int, Int> =
        if (type?.lowercase() == "xtream") countXtream(host, username, password) else countM3u(url)

    private suspend fun countXtream(host: String?, user: String?, pass: String?): Triple<Int, Int, Int> {
        // Missing credentials give zeros without making any request.
        if (host.isNullOrBlank() || user.isNullOrBlank() || pass.isNullOrBlank()) return Triple(0, 0, 0)
        val base = "${host.trimEnd('/')}/player_api.php?username=${Uri.encode(user)}&password=${Uri.encode(pass)}"
        // The three requests run concurrently; if one fails, coroutineScope cancels the others and
        // rethrows to reloadCounts.
        return coroutineScope {
            val live = async(Dispatchers.IO) { countJsonArray("$base&action=get_live_streams") }
            val vod = async(Dispatchers.IO) { countJsonArray("$base&action=get_vod_streams") }
            val series = async(Dispatchers.IO) { countJsonArray("$base&action=get_series") }
            Triple(live.await(), vod.await(), series.await())
        }
    }

    /**
     * Blocking call returning the size of the top-level array; a missing body or any JSON that is
     * not an array, such as an error object, gives 0, and the HTTP status is not checked.
     */
    fun countJsonArray(url: String): Int {
        val req = Request.Builder().url(url).build()
        return http.newCall(req).execute().use { resp ->
            resp.body?.string()?.let { body ->
                // A body that is not a JSON array counts as empty
                try {
                    JsonParser.parseString(body).asJsonArray.size()
                } catch (e: Exception) {
                    0
                }
            } ?: 0
        }
    }

    private fun countM3u(url: String?): Triple<Int, Int, Int> {
        if (url.isNullOrBlank()) return Triple(0, 0, 0)
        val req = Request.Builder().url(url).build()
        // A null body gives zeros; the whole playlist is held in memory as one string.
        val body = http.newCall(req).execute().use { it.body?.string() } ?: return Triple(0, 0, 0)
        var live = 0
        var vod = 0
        var series = 0
        body.lines().forEach { line ->
            if (line.startsWith("#EXTINF")) {
                val lower = line.lowercase()
                // Matching runs on the lowercased line, so group-title="Series" is found as
                // "series".
                val group = Regex("group-title=\"([^\"]*)\"").find(lower)?.groupValues?.getOrNull(1).orEmpty()
                // The group title decides before the rest of the line; e.g. group "Movies" counts
                // as VOD even if the name contains "series", and only with no matching group does
                // "series" in the line win over "movie".
                when {
                    group.contains("series") || group.contains("serial") -> series++
                    group.contains("movie") || group.contains("film") || group.contains("vod") -> vod++
                    lower.contains("series") -> series++
                    lower.contains("movie") -> vod++
                    else -> live++
                }
            }
        }
        return Triple(live, vod, series)
    }
}
