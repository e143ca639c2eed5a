/*
 * Forwards the picked APK Uri, possibly null, to the activity's view model.
 */
package com.dalvovo.innoadb

import android.net.Uri

internal class ApkPickerCallback(private val activity: MainActivity) : (Uri?) -> Unit {
    override fun invoke(uri: Uri?) {
        activity.viewModel.onApkSelected(uri)
    }
}
