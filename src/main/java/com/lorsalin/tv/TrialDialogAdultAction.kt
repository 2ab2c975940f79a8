package com.lorsalin.tv

import androidx.compose.runtime.MutableState

// Trial dialog action: switches the dialog content to "adult".
internal class TrialDialogAdultAction(
    private val content: MutableState<String>,
) : () -> Unit {
    /**
     * Writing the MutableState makes composables that read content recompose with "adult".
     */
    override fun invoke() {
        content.value = "adult"
    }
}
