/*
 * Loads only live content on the IO dispatcher, and does so for Xtream playlists alone.
 */
package com.lorsalin.tv.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun ContentRepository.loadLive(playlist: PlaylistPayload): LoadedContent = withContext(Dispatchers.IO) {
    // A null or non-Xtream type, in any case, returns a default LoadedContent instead of reading
    // the URL.
    when (playlist.type?.lowercase()) {
        "xtream" -> loadXtreamLive(playlist.host, playlist.username, playlist.password)
        else -> LoadedContent()
    }
}
