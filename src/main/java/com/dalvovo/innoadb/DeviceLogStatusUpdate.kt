/*
 * Holds one message and the two states; invoking it passes the message to setInstallStatus first,
 * then appendInstallLog.
 */
package com.dalvovo.innoadb

import androidx.compose.runtime.MutableState

internal class DeviceLogStatusUpdate(
    private val message: String,
    private val statusState: MutableState<String>,
    private val logTextState: MutableState<String>,
) {
    operator fun invoke() {
        setInstallStatus(statusState, message)
        appendInstallLog(logTextState, message)
    }
}
