/*
 * Suspending helper that saves the chosen live engine through PlayerSettings.
 */
package com.lorsalin.tv.ui

import android.content.Context
import com.lorsalin.tv.data.PlayerSettings

suspend fun saveLiveEngine(context: Context, value: String) = PlayerSettings.setLiveEngine(context, value)
