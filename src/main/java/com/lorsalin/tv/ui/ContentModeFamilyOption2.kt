package com.lorsalin.tv.ui

/**
 * Sends "family" to onModeTap on each invoke, with no arguments.
 */
class ContentModeFamilyOption2(private val onModeTap: (String) -> Unit) : () -> Unit {
    override fun invoke() { onModeTap("family") }
}
