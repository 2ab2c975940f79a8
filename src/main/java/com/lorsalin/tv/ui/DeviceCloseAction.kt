/*
 * Calls the wrapped close callback once for each invocation.
 */
package com.lorsalin.tv.ui

class DeviceCloseAction(private val onClose: () -> Unit) : () -> Unit {
    override fun invoke() { onClose() }
}
