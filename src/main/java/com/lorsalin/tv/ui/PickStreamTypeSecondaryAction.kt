/*
 * Invoking this object hands its stored string value to the pick callback.
 */
package com.lorsalin.tv.ui

class PickStreamTypeSecondaryAction(
    private val onPick: (String) -> Unit,
    private val value: String,
) : () -> Unit {
    override fun invoke() {
        onPick(value)
    }
}
