/*
 * Keeps the last loaded content as one JSON file in the app cache directory, stamped with a save
 * time and a playlist key. Callers build the key with playlistKey, pass it to save and load, then
 * check a loaded entry with isFresh; clear removes the file.
 */
package com.lorsalin.tv.data

import android.content.Context

import com.google.gson.Gson

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Single-slot JSON cache of the last loaded content.
 *
 * The cache is keyed on the playlist type, host/URL, username and version so
 * it doesn't get confused across different playlists.
 */
class ContentCache(context: Context) {

    private val file: File = File(context.cacheDir, "content-cache.json")
    private val gson = Gson()

    /**
     * Each save overwrites the single file, so saving under a new key replaces the previous
     * playlist's entry; write errors are swallowed.
     */
    suspend fun save(content: LoadedContent, playlistKey: String) {
        withContext(Dispatchers.IO) {
            runCatching {
                val entry = CachedContent(
                    System.currentTimeMillis(),
                    playlistKey,
                    content,
                )
                file.writeText(gson.toJson(entry))
            }
        }
    }

    /**
     * Yields null when the file is missing, over the size ceiling, empty, unparsable or saved
     * under another key; any exception also becomes null via getOrNull.
     */
    suspend fun load(playlistKey: String): CachedContent? = withContext(Dispatchers.IO) {
        runCatching {
            if (!file.exists()) return@withContext null
            if (file.length() > 100L * 1024 * 1024) {
                // 100 MB ceiling — if cache grows beyond that, blow it away.
                file.delete()
                return@withContext null
            }
            val entry = gson.fromJson(file.readText(), CachedContent::class.java) ?: return@withContext null
            // A mismatched entry is ignored but left on disk until the next save replaces it.
            if (entry.playlistKey != playlistKey) return@withContext null
            entry
        }.getOrNull()
    }

    fun isFresh(cached: CachedContent): Boolean {
        // An entry saved exactly one TTL ago already counts as stale.
        return System.currentTimeMillis() - cached.savedAtMillis < CACHE_TTL_MILLIS
    }

    fun clear() {
        runCatching { file.delete() }
    }

    companion object {
        const val CACHE_TTL_MILLIS = 15L * 60L * 1000L // 15 minutes

        /**
         * Host wins over url and blank values fall through, leaving empty slots, e.g. type "M3U",
         * url "u", no host, username or version gives "m3u|u||".
         */
        fun playlistKey(playlist: PlaylistPayload, playlistVersion: Int?): String {
            val base = playlist.host?.takeIf { it.isNotBlank() }
                ?: playlist.url?.takeIf { it.isNotBlank() }
                ?: ""
            return listOf(playlist.type.orEmpty().lowercase(), base, playlist.username.orEmpty(), playlistVersion?.toString().orEmpty())
                .joinToString("|")
        }
    }
}
