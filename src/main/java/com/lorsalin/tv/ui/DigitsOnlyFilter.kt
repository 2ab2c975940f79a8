/*
 * Passes an edited value to the setter only when it is at most four characters, all digits; an
 * empty string also passes.
 */
package com.lorsalin.tv.ui

object DigitsOnlyFilter : (String, (String) -> Unit) -> Unit {
    override fun invoke(value: String, set: (String) -> Unit) {
        if (value.length <= 4 && value.all { ch -> ch.isDigit() }) set(value)
    }
}
