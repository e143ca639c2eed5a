package com.dalvovo.innoadb

/**
 * Function object that forwards to the view model's installSelectedApk; holds nothing else.
 */
private class InstallSelectedApkRef(
    private val viewModel: MainViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.installSelectedApk()
    }
}
