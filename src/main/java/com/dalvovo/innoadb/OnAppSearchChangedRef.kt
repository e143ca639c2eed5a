/*
 * Forwards each app search query to MainViewModel.onAppSearchChanged as a one-argument function.
 */
package com.dalvovo.innoadb

internal class OnAppSearchChangedRef(
    private val viewModel: MainViewModel
) : (String) -> Unit {
    override fun invoke(query: String) {
        viewModel.onAppSearchChanged(query)
    }
}
