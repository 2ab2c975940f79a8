package com.lorsalin.tv.ui

// Default per-item function for grid items; yields null for every item.
object DefaultItemKey : (Any?) -> Any? {
    /**
     * Ignores the item, so every item gets the same null.
     */
    override fun invoke(item: Any?): Any? = null
}
