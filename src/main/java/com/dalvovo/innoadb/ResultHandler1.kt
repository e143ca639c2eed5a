package com.dalvovo.innoadb

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Forwards each command message to the main thread for the UI state update.
internal class ResultHandler1(
    private val status: MutableState<String>,
    private val logText: MutableState<String>
) : suspend (String) -> Unit {
    override suspend fun invoke(value: String): Unit {
        // Suspends the caller until the main-thread update finishes, so a message appears before
        // the next call proceeds.
        withContext(Dispatchers.Main, ResultUpdate1(value, status, logText))
    }
}
