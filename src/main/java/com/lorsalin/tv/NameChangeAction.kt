/*
 * A function object that writes each name it receives into the shared name state.
 */
package com.lorsalin.tv

import androidx.compose.runtime.MutableState

internal class NameChangeAction(private val nameState: MutableState<String>) : (String) -> Unit {
    override fun invoke(name: String) {
        nameState.value = name
    }
}
