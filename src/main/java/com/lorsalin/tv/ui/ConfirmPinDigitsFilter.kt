/*
 * Passes each edited confirmation text through the digitsOnly filter, whose callback, if called,
 * writes the result into confirmPin.
 */
package com.lorsalin.tv.ui

import androidx.compose.runtime.MutableState

internal class ConfirmPinDigitsFilter(
    private val digitsOnly: (String, (String) -> Unit) -> Unit,
    private val confirmPin: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        digitsOnly(value) { v ->
            confirmPin.value = v
        }
    }
}
