/*
 * Passes a connection result string to appendTerminalOutput after switching to the main
 * dispatcher, so callers can run on any dispatcher.
 */
package com.dalvovo.innoadb

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun connectTerminalResult(
    value: String,
    terminalOutput: MutableState<String>
) = withContext(Dispatchers.Main) {
    appendTerminalOutput(value, terminalOutput)
}
