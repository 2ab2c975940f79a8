/*
 * Sets whether one category's id is in a shared selection set, following a checkbox's checked
 * flag.
 */
package com.lorsalin.tv.ui

import androidx.compose.runtime.MutableState
import com.lorsalin.tv.data.ContentCategory

class CategoryCheckChangeAction(
    private val category: ContentCategory,
    private val selectedState: MutableState<Set<String>>,
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        // Builds a new set rather than changing the held one, so checking an id that is already
        // present leaves the contents the same.
        selectedState.value = if (checked) {
            selectedState.value + category.id
        } else {
            selectedState.value - category.id
        }
    }
}
