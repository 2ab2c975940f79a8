/*
 * A function object that asks the activation view model to refresh when invoked.
 */
package com.lorsalin.tv

internal class RefreshAction(private val viewModel: ActivationViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.refresh()
    }
}
