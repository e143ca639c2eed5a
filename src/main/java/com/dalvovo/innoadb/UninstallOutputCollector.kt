package com.dalvovo.innoadb

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Lambda that routes uninstall progress into
// status/log outputs on the main thread.

fun uninstallOutputCollector(
    status: MutableState<String>,
    logText: MutableState<String>
): suspend (String) -> Unit = { message ->
    withContext(Dispatchers.Main) {
        // Writes Compose state on Main, whatever dispatcher the caller reports progress from.
        status.value = message
        appendLog(logText, message)
    }
}
