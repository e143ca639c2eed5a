package com.dalvovo.innoadb

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Forwards each command message to the main thread for the UI state update.
internal class DebugProgressHandler(
    private val status: MutableState<String>,
    private val logText: MutableState<String>
) : suspend (String) -> Unit {
    override suspend fun invoke(value: String) {
        // Suspends the caller until the main-thread update finishes, so a message appears before
        // the next call proceeds.
        withContext(Dispatchers.Main, DebugProgressStatusUpdate(value, status, logText))
    }
}
