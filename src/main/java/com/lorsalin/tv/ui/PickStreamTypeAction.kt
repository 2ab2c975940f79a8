/*
 * Invoking this object passes its stored string value to the pick callback.
 */
package com.lorsalin.tv.ui

class PickStreamTypeAction(
    private val onPick: (String) -> Unit,
    private val value: String,
) : () -> Unit {
    override fun invoke() {
        onPick(value)
    }
}
