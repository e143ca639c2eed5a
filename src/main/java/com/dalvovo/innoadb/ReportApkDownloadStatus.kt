/*
 * Switches to the main dispatcher, then sets the status and appends the message to the install
 * log, as the callback for APK download progress.
 */
package com.dalvovo.innoadb

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun reportApkDownloadStatus(
    message: String,
    status: MutableState<String>,
    logText: MutableState<String>,
) = withContext(Dispatchers.Main) {
    status.value = message
    appendInstallLog(logText, message)
}
