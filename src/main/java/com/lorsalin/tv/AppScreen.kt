/*
 * Lists every screen the app can show: nine fixed screens as singletons, plus a series detail
 * screen holding its item and a player screen holding URL, title and live flag.
 */
package com.lorsalin.tv

import com.lorsalin.tv.data.SeriesItem

sealed class AppScreen {
    object Home : AppScreen()
    object LiveTv : AppScreen()
    object Series : AppScreen()
    object Movies : AppScreen()
    object Search : AppScreen()
    object Favourites : AppScreen()
    object Downloads : AppScreen()
    object Notifications : AppScreen()
    object Settings : AppScreen()
    data class SeriesDetail(val series: SeriesItem) : AppScreen()
    data class Player(val url: String, val title: String, val isLive: Boolean, val engineKind: String = "vod") : AppScreen()
}
