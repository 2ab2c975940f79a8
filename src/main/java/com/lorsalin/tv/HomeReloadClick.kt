/*
 * Click callback delegating straight to the view model's reloadCounts on each invoke.
 */
package com.lorsalin.tv

internal class HomeReloadClick(private val viewModel: HomeViewModel) : () -> Unit {
    override fun invoke() = viewModel.reloadCounts()
}
