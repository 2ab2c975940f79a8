/*
 * A shared callback whose invoke returns Unit without doing anything.
 */
package com.lorsalin.tv

internal object HomeDesignNoteNoOp : () -> Unit {
    override fun invoke() = Unit
}
