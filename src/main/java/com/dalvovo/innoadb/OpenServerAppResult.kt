/*
 * Switches to the main dispatcher to set the status and append a log line for a result message.
 */
package com.dalvovo.innoadb

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun openServerAppResult(message: String, status: MutableState<String>, logText: MutableState<String>) {
    withContext(Dispatchers.Main) {
        status.value = message
        appendLog(logText, message)
    }
}
