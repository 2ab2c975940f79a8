/*
 * Saves one engine choice as both the vod and the series engine; if the vod write throws, the
 * series write does not run.
 */
package com.lorsalin.tv.ui

import android.content.Context
import com.lorsalin.tv.data.PlayerSettings

suspend fun saveVodAndSeriesEngines(context: Context, value: String) {
    PlayerSettings.setVodEngine(context, value)
    PlayerSettings.setSeriesEngine(context, value)
}
