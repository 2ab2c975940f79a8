/*
 * A function object that passes the name and content state values to the submit callback. It reads
 * them when it runs, not when it is built.
 */
package com.lorsalin.tv

import androidx.compose.runtime.MutableState

internal class TrialDialogSubmitAction(
    private val onSubmit: (String, String) -> Unit,
    private val nameState: MutableState<String>,
    private val contentState: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        onSubmit(nameState.value, contentState.value)
    }
}
