package com.lorsalin.tv.ui

// Derives the key for the item at a given index.
class ItemKeyForIndex(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * An index outside items throws IndexOutOfBoundsException; the item decides the key.
     */
    override fun invoke(index: Int): Any? =
        key(items[index])
}
