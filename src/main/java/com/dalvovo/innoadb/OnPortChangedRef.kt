/*
 * Forwards each edited port string to MainViewModel.onPortChanged as a one-argument function.
 */
package com.dalvovo.innoadb

internal class OnPortChangedRef(
    private val viewModel: MainViewModel
) : (String) -> Unit {
    override fun invoke(port: String) {
        viewModel.onPortChanged(port)
    }
}
