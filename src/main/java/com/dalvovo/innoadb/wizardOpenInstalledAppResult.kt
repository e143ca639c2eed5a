/*
 * Shows the open-command progress message once an installed app is to be opened.
 */
package com.dalvovo.innoadb

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun wizardOpenInstalledAppResult(
    wizardFeedbackIsError: MutableState<Boolean>,
    wizardMessage: MutableState<String>,
) {
    // Main dispatcher lets background callers update Compose state on the main thread.
    withContext(Dispatchers.Main) {
        wizardOpenCommandProgress(
            wizardFeedbackIsError = wizardFeedbackIsError,
            wizardMessage = wizardMessage,
        )
    }
}
