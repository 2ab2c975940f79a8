/*
 * Binds one fixed string to onPick so a caller can run it without arguments.
 */
package com.lorsalin.tv.ui

class PickValueAction(
    private val onPick: (String) -> Unit,
    private val value: String,
) : () -> Unit {
    override fun invoke() {
        onPick(value)
    }
}
