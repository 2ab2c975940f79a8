/*
 * A function object that asks the view model to show the trial dialog.
 */
package com.lorsalin.tv

internal class ShowTrialDialogAction(private val viewModel: ActivationViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.setShowTrialDialog(true)
    }
}
