/*
 * Flips whether one category's id is in the shared selection set each time it is called.
 */
package com.lorsalin.tv.ui

import androidx.compose.runtime.MutableState
import com.lorsalin.tv.data.ContentCategory

class CategoryToggleAction(
    private val category: ContentCategory,
    private val selectedState: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        // Membership is read before the new set is built, so two calls in a row restore the
        // original contents.
        selectedState.value =
            if (category.id in selectedState.value) {
                selectedState.value - category.id
            } else {
                selectedState.value + category.id
            }
    }
}
