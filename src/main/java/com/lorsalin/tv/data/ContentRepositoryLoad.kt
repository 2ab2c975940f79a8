/*
 * Loads a playlist's content on the IO dispatcher, choosing the Xtream or M3U loader by its type.
 */
package com.lorsalin.tv.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun ContentRepository.load(playlist: PlaylistPayload): LoadedContent = withContext(Dispatchers.IO) {
    // The type is matched case-insensitively, and a null or any other type falls back to loading
    // from the URL.
    when (playlist.type?.lowercase()) {
        "xtream" -> loadXtream(playlist.host, playlist.username, playlist.password)
        else -> loadM3u(playlist.url)
    }
}
