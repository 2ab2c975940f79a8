/*
 * Stores four player preferences in a Preferences DataStore: one engine each for live, VOD and
 * series, plus the live stream type. Every value is cleaned up both when it is read and when it is
 * written. flow turns each store emission into a PlayerSettingsState, snapshot takes the first
 * one, and each setter edits a single key. As a result, callers only ever see known engine codes
 * and "hls" or "ts".
 */
package com.lorsalin.tv.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

object PlayerSettings {
    private val liveEngineKey = stringPreferencesKey("live_engine")
    private val vodEngineKey = stringPreferencesKey("vod_engine")
    private val seriesEngineKey = stringPreferencesKey("series_engine")
    private val liveStreamTypeKey = stringPreferencesKey("live_stream_type")

    /**
     * Anything outside the four codes, including null for a key never written, becomes "exo";
     * matching is case-sensitive, so "VLC" also yields "exo".
     */
    private fun normaliseEngine(raw: String?): String = when (raw) {
        "exo", "vlc", "mpv", "sys" -> raw
        else -> "exo"
    }

    /**
     * Unknown codes show as ExoPlayer, which matches the fallback in normaliseEngine.
     */
    fun displayName(engine: String): String = when (engine) {
        "mpv" -> "MPV"
        "sys" -> "System Player"
        "vlc" -> "VLC"
        else -> "ExoPlayer"
    }

    /**
     * Only an exact "hls" is kept; null, "HLS" or "dash" become "ts".
     */
    private fun normaliseStreamType(raw: String?): String = when (raw) {
        "hls" -> "hls"
        else -> "ts"
    }

    fun flow(context: Context): Flow<PlayerSettingsState> =
        context.playerSettingsStore.data.map { prefs ->
            PlayerSettingsState(
                liveEngine = normaliseEngine(prefs[liveEngineKey]),
                vodEngine = normaliseEngine(prefs[vodEngineKey]),
                seriesEngine = normaliseEngine(prefs[seriesEngineKey]),
                liveStreamType = normaliseStreamType(prefs[liveStreamTypeKey]),
            )
        }

    /**
     * Suspends until the store emits once, then stops collecting.
     */
    suspend fun snapshot(context: Context): PlayerSettingsState =
        flow(context).first()

    suspend fun setLiveEngine(context: Context, engine: String) {
        // An invalid engine is saved as "exo" rather than rejected.
        context.playerSettingsStore.edit { it[liveEngineKey] = normaliseEngine(engine) }
    }

    suspend fun setVodEngine(context: Context, engine: String) {
        context.playerSettingsStore.edit { it[vodEngineKey] = normaliseEngine(engine) }
    }

    suspend fun setSeriesEngine(context: Context, engine: String) {
        context.playerSettingsStore.edit { it[seriesEngineKey] = normaliseEngine(engine) }
    }

    suspend fun setLiveStreamType(context: Context, type: String) {
        context.playerSettingsStore.edit { it[liveStreamTypeKey] = normaliseStreamType(type) }
    }
}
