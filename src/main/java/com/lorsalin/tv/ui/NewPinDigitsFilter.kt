/*
 * Passes each edited new-PIN text through the digitsOnly filter, whose callback, if called, writes
 * the result into newPin.
 */
package com.lorsalin.tv.ui

import androidx.compose.runtime.MutableState

internal class NewPinDigitsFilter(
    private val digitsOnly: (String, (String) -> Unit) -> Unit,
    private val newPin: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        digitsOnly(value) { v ->
            newPin.value = v
        }
    }
}
