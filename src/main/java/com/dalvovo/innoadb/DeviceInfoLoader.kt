/*
 * Switches to the main dispatcher, then passes one message to DeviceLogStatusUpdate, so both
 * Compose states are updated on the main thread.
 */
package com.dalvovo.innoadb

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class DeviceInfoLoader(
    private val statusState: MutableState<String>,
    private val logTextState: MutableState<String>,
) {
    suspend operator fun invoke(message: String) = withContext(Dispatchers.Main) {
        DeviceLogStatusUpdate(message, statusState, logTextState).invoke()
    }
}
