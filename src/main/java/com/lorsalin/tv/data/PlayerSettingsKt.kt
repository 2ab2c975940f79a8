/*
 * Provides the Preferences DataStore, file name sample_player_settings, that all PlayerSettings
 * reads and writes use.
 */
package com.lorsalin.tv.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

internal val Context.playerSettingsStore: DataStore<Preferences> by preferencesDataStore(name = "sample_player_settings")
