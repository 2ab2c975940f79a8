/*
 * Maps a category to its id, typed as Any to fit selectors that expect Any.
 */
package com.lorsalin.tv.ui

import com.lorsalin.tv.data.ContentCategory

private object CategoryIdSelector : (ContentCategory) -> Any {
    override fun invoke(category: ContentCategory): String = category.id
}
