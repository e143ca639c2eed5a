/*
 * Suspends to write one status message into both the status state and the log.
 */
package com.dalvovo.innoadb

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun installFromServerContentCheckVehicleVinResult(
    statusText: String,
    status: MutableState<String>,
    logText: MutableState<String>
) {
    // The switch to the main dispatcher lets callers suspend from any dispatcher.
    withContext(Dispatchers.Main) {
        status.value = statusText
        appendLog(logText, statusText)
    }
}
