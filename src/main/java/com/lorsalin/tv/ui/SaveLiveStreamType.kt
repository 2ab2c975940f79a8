/*
 * Suspending helper that saves the chosen live stream type through PlayerSettings.
 */
package com.lorsalin.tv.ui

import android.content.Context
import com.lorsalin.tv.data.PlayerSettings

suspend fun saveLiveStreamType(context: Context, value: String) =
    PlayerSettings.setLiveStreamType(context, value)
