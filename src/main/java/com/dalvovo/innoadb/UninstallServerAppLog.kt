/*
 * Sets status and appends to the log without switching dispatcher, unlike the result helper.
 */
package com.dalvovo.innoadb

import androidx.compose.runtime.MutableState

internal suspend fun uninstallServerAppLog(message: String, status: MutableState<String>, logText: MutableState<String>) {
    status.value = message
    appendLog(logText, message)
}
