/*
 * Coroutine body, shaped for scope.launch with the scope as its argument, that writes a fixed
 * check-communication progress text into the wizard's shared error flag and message states through
 * setWizardProgress.
 */
package com.dalvovo.innoadb

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class CheckHeadUnitProgressUpdate(
    private val wizardFeedbackIsError: MutableState<Boolean>,
    private val wizardMessage: MutableState<String>
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        setWizardProgress(
            wizardFeedbackIsError,
            wizardMessage,
            "Please wait, checking communication with the HeadUnit..."
        )
    }
}
