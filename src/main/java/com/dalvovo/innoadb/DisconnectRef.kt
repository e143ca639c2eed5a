/*
 * Adapts MainViewModel.disconnect into a no-argument function value that calls it on each invoke.
 */
package com.dalvovo.innoadb

internal class DisconnectRef(
    private val viewModel: MainViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.disconnect()
    }
}
