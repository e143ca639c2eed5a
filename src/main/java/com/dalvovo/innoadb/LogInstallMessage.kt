/*
 * Shows the message as the current status, then appends it to the install log.
 */
package com.dalvovo.innoadb

import androidx.compose.runtime.MutableState

internal suspend fun logInstallMessage(
    message: String,
    status: MutableState<String>,
    logText: MutableState<String>,
) {
    status.value = message
    appendInstallLog(logText, message)
}
