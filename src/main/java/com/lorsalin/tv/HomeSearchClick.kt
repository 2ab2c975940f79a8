/*
 * Click callback that passes AppScreen.Search to the supplied navigation function.
 */
package com.lorsalin.tv

internal class HomeSearchClick(private val onNavigate: (AppScreen) -> Unit) : () -> Unit {
    override fun invoke() = onNavigate(AppScreen.Search)
}
