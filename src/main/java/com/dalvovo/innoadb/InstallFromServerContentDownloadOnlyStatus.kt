/*
 * Sets the status and logs the same message on the caller's thread, without switching dispatchers.
 */
package com.dalvovo.innoadb

import androidx.compose.runtime.MutableState

fun installFromServerContentDownloadOnlyStatus(
    message: String,
    status: MutableState<String>,
    logText: MutableState<String>
) {
    status.value = message
    appendLog(logText, message)
}
