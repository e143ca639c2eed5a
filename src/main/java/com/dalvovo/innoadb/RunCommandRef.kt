/*
 * Adapts MainViewModel.runCommand into a no-argument function value that calls it on each invoke.
 */
package com.dalvovo.innoadb

internal class RunCommandRef(
    private val viewModel: MainViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.runCommand()
    }
}
