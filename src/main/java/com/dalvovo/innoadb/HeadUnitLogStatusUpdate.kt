/*
 * Applies one finder progress message from HeadUnitMessageLauncher, passing it to setInstallStatus
 * and then appendInstallLog.
 */
package com.dalvovo.innoadb

import androidx.compose.runtime.MutableState

internal class HeadUnitLogStatusUpdate(
    private val message: String,
    private val statusState: MutableState<String>,
    private val logTextState: MutableState<String>,
) {
    operator fun invoke() {
        setInstallStatus(statusState, message)
        appendInstallLog(logTextState, message)
    }
}
