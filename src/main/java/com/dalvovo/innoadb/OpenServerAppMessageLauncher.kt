package com.dalvovo.innoadb

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Forwards finder progress messages to the UI scope without waiting for them.
internal class OpenServerAppMessageLauncher(
    private val scope: CoroutineScope,
    private val statusState: MutableState<String>,
    private val logTextState: MutableState<String>,
) : suspend (String) -> Unit {
    /**
     * Returns as soon as the update is launched, so the caller never waits on UI work. If scope is
     * already cancelled, the message is dropped.
     */
    override suspend fun invoke(message: String) {
        scope.launch {
            OpenServerAppStatusUpdate(message, statusState, logTextState).invoke()
        }
    }
}
