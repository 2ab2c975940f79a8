/*
 * A function object that asks the view model to show the subscription dialog.
 */
package com.lorsalin.tv

internal class ShowSubscriptionDialogAction(private val viewModel: ActivationViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.setShowSubscriptionDialog(true)
    }
}
