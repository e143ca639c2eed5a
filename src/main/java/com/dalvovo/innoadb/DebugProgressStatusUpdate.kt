package com.dalvovo.innoadb

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

// Shows a command message as the status and appends it to the log.
internal class DebugProgressStatusUpdate(
    private val message: String,
    private val status: MutableState<String>,
    private val logText: MutableState<String>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Runs on the main dispatcher, so both states change on one thread.
        status.value = message
        // The log receives the same message just set as the status.
        appendLog(logText, message)
    }
}
