/*
 * Forwards each edited command string to MainViewModel.onCommandChanged as a one-argument
 * function.
 */
package com.dalvovo.innoadb

internal class OnCommandChangedRef(
    private val viewModel: MainViewModel
) : (String) -> Unit {
    override fun invoke(command: String) {
        viewModel.onCommandChanged(command)
    }
}
