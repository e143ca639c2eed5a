/*
 * Shows the install progress message for a downloaded app.
 */
package com.dalvovo.innoadb

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun wizardInstallDownloadedResult(
    wizardFeedbackIsError: MutableState<Boolean>,
    wizardMessage: MutableState<String>,
) {
    // Switching to the main dispatcher lets callers on background dispatchers update the Compose
    // state from the main thread.
    withContext(Dispatchers.Main) {
        wizardInstallDownloadedResultProgress(
            wizardFeedbackIsError = wizardFeedbackIsError,
            wizardMessage = wizardMessage,
        )
    }
}
