/*
 * Click callback sending AppScreen.Settings to the navigation function on each invoke.
 */
package com.lorsalin.tv

internal class HomeSettingsNavClick(private val onNavigate: (AppScreen) -> Unit) : () -> Unit {
    override fun invoke() = onNavigate(AppScreen.Settings)
}
