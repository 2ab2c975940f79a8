/*
 * Turns an index into a key by applying the key function to that list item.
 */
package com.lorsalin.tv.ui

class CategoryItemKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
