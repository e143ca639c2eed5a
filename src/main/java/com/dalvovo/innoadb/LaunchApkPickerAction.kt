/*
 * Starts the given activity-result launcher with the Android package archive MIME type, so the
 * picker offers APK files and reports a nullable Uri.
 */
package com.dalvovo.innoadb

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher

internal class LaunchApkPickerAction(
    private val apkPicker: ManagedActivityResultLauncher<String, Uri?>
) : () -> Unit {
    override fun invoke() {
        apkPicker.launch("application/vnd.android.package-archive")
    }
}
