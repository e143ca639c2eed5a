/*
 * Adapts MainViewModel.loadInstalledApps into a no-argument function value that calls it on each
 * invoke.
 */
package com.dalvovo.innoadb

internal class LoadInstalledAppsRef(
    private val viewModel: MainViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.loadInstalledApps()
    }
}
