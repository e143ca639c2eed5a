/*
 * Starts logInstallMessage in a new coroutine, so a callback that cannot suspend can still report
 * a message.
 */
package com.dalvovo.innoadb

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun launchInstallMessageLog(
    scope: CoroutineScope,
    message: String,
    status: MutableState<String>,
    logText: MutableState<String>,
) {
    // Returns at once; the update runs later on the scope's dispatcher.
    scope.launch {
        logInstallMessage(message, status, logText)
    }
}
