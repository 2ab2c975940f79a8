/*
 * A shared callback that does nothing and returns Unit when invoked.
 */
package com.lorsalin.tv

internal object HomeAnnouncementBarNoOp : () -> Unit {
    override fun invoke() = Unit
}
