/*
 * Progress callback for the install search: each call launches a fixed finding-the-HeadUnit update
 * in the held scope and returns without waiting for it.
 */
package com.dalvovo.innoadb

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class InstallDownloadedLauncher(
    private val scope: CoroutineScope,
    private val wizardFeedbackIsError: MutableState<Boolean>,
    private val wizardMessage: MutableState<String>
) : suspend (String) -> Unit {

    override suspend fun invoke(message: String) {
        scope.launch(block = InstallDownloadedProgressUpdate(wizardFeedbackIsError, wizardMessage))
    }
}
