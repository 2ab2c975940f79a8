/*
 * Sends the mode string "family" to the supplied callback on each invocation.
 */
package com.lorsalin.tv.ui

class ContentModeFamilyRadioClick(private val onModeTap: (String) -> Unit) : () -> Unit {
    override fun invoke() { onModeTap("family") }
}
