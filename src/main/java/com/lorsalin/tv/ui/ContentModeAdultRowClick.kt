/*
 * Sends the mode string "adult" to the supplied callback on each invocation.
 */
package com.lorsalin.tv.ui

class ContentModeAdultRowClick(private val onModeTap: (String) -> Unit) : () -> Unit {
    override fun invoke() { onModeTap("adult") }
}
