/*
 * Runs logInstallResult on the main dispatcher, so a caller on a background thread can update the
 * Compose state and suspend until it is done.
 */
package com.dalvovo.innoadb

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun logInstallResultOnMain(
    message: String,
    status: MutableState<String>,
    logText: MutableState<String>,
) = withContext(Dispatchers.Main) {
    logInstallResult(message, status, logText)
}
