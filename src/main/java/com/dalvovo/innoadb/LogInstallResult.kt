/*
 * Sets the result message as the status and appends it to the install log.
 */
package com.dalvovo.innoadb

import androidx.compose.runtime.MutableState

internal suspend fun logInstallResult(
    message: String,
    status: MutableState<String>,
    logText: MutableState<String>,
) {
    status.value = message
    appendInstallLog(logText, message)
}
