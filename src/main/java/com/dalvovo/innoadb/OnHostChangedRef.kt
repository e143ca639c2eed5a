/*
 * Forwards each edited host string to MainViewModel.onHostChanged as a one-argument function.
 */
package com.dalvovo.innoadb

internal class OnHostChangedRef(
    private val viewModel: MainViewModel
) : (String) -> Unit {
    override fun invoke(host: String) {
        viewModel.onHostChanged(host)
    }
}
