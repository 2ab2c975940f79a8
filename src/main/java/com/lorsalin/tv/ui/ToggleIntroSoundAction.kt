/*
 * Flips the intro sound by reading the current flag from the observed preference state and
 * persisting its negation.
 */
package com.lorsalin.tv.ui

import android.content.Context
import androidx.compose.runtime.State
import com.lorsalin.tv.data.AppPreferences
import com.lorsalin.tv.data.AppPreferencesState

suspend fun toggleIntroSoundAction(context: Context, appPrefs: State<AppPreferencesState>) {
    val next = !appPrefs.value.introSound
    AppPreferences.setIntroSound(context, next)
}
