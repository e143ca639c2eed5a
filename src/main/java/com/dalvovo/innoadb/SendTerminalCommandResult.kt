/*
 * Passes a terminal command's result string to appendTerminalOutput after switching to the main
 * dispatcher.
 */
package com.dalvovo.innoadb

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun sendTerminalCommandResult(value: String, terminalOutput: MutableState<String>) =
    withContext(Dispatchers.Main) { appendTerminalOutput(value, terminalOutput) }
