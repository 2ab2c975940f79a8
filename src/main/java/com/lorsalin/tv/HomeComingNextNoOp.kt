/*
 * A shared placeholder callback whose invocation has no effect at all.
 */
package com.lorsalin.tv

internal object HomeComingNextNoOp : () -> Unit {
    override fun invoke() = Unit
}
