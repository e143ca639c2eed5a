/*
 * Provides a function object that does nothing and returns Unit when invoked.
 */
package com.dalvovo.innoadb

internal object NoOpAction : () -> Unit {
    override fun invoke() = Unit
}
