/*
 * A key function that ignores its argument and always returns null.
 */
package com.lorsalin.tv.ui

object CategoryItemNoKey : (Any?) -> Nothing? {
    override fun invoke(ignored: Any?): Nothing? = null
}
