/*
 * A function object that sets the shared content state to "family" each time it runs.
 */
package com.lorsalin.tv

import androidx.compose.runtime.MutableState

internal class SelectFamilyAction(private val contentState: MutableState<String>) : () -> Unit {
    override fun invoke() {
        contentState.value = "family"
    }
}
