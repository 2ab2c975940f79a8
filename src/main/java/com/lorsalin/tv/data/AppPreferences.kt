/*
 * Persists four user settings in one Preferences DataStore and exposes them as
 * AppPreferencesState. Readers either observe flow, which turns every stored emission into a state
 * with defaults filled in, or call snapshot for one current value. Each setter edits a single key
 * in its own transaction, leaving the other settings untouched.
 */
package com.lorsalin.tv.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * Declared at top level so the process holds one store for this file name, as DataStore requires.
 */
private val Context.appPrefsStore: DataStore<Preferences> by preferencesDataStore(
    name = "uzair_app_preferences"
)

object AppPreferences {
    private val autoBootKey = booleanPreferencesKey("auto_boot")           // default OFF
    private val introSoundKey = booleanPreferencesKey("intro_sound")       // default ON
    private val hiddenCategoriesKey = stringSetPreferencesKey("hidden_categories")
    private val hiddenChannelsKey = stringSetPreferencesKey("hidden_channels")

    // Absent keys take the same defaults as AppPreferencesState: auto boot off, intro sound on,
    // nothing hidden.
    fun flow(context: Context): Flow<AppPreferencesState> =
        context.appPrefsStore.data.map { prefs ->
            AppPreferencesState(
                autoBoot = prefs[autoBootKey] ?: false,
                introSound = prefs[introSoundKey] ?: true,
                hiddenCategoryIds = prefs[hiddenCategoriesKey] ?: emptySet(),
                hiddenChannelIds = prefs[hiddenChannelsKey] ?: emptySet()
            )
        }

    suspend fun snapshot(context: Context): AppPreferencesState =
        flow(context).first()

    suspend fun setAutoBoot(context: Context, on: Boolean) {
        context.appPrefsStore.edit { it[autoBootKey] = on }
    }

    suspend fun setIntroSound(context: Context, on: Boolean) {
        context.appPrefsStore.edit { it[introSoundKey] = on }
    }

    // Replaces the stored set rather than adding to it, so callers pass the full set of hidden
    // ids.
    suspend fun setHiddenCategoryIds(context: Context, ids: Set<String>) {
        context.appPrefsStore.edit { it[hiddenCategoriesKey] = ids }
    }

    suspend fun setHiddenChannelIds(context: Context, ids: Set<String>) {
        context.appPrefsStore.edit { it[hiddenChannelsKey] = ids }
    }
}
