/*
 * Coroutine body launched by InstallDownloadedLauncher that writes a fixed
 * finding-the-HeadUnit-for-installation text into the wizard's error flag and message states
 * through setWizardProgress.
 */
package com.dalvovo.innoadb

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class InstallDownloadedProgressUpdate(
    private val wizardFeedbackIsError: MutableState<Boolean>,
    private val wizardMessage: MutableState<String>
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        setWizardProgress(
            wizardFeedbackIsError,
            wizardMessage,
            "Please wait, finding the HeadUnit for installation..."
        )
    }
}
