package com.lorsalin.tv.ui

// Derives the content type for the item at a given index.
class ItemContentTypeForIndex(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * An index outside items throws IndexOutOfBoundsException; the item decides the type.
     */
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
