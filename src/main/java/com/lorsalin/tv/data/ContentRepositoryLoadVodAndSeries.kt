/*
 * Loads movie and series content on the IO dispatcher, and does so for Xtream playlists alone.
 */
package com.lorsalin.tv.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun ContentRepository.loadVodAndSeries(playlist: PlaylistPayload): LoadedContent = withContext(Dispatchers.IO) {
    // Other or null types get a default LoadedContent, unlike load, which reads their URL instead.
    when (playlist.type?.lowercase()) {
        "xtream" -> loadXtreamVodSeries(playlist.host, playlist.username, playlist.password)
        else -> LoadedContent()
    }
}
