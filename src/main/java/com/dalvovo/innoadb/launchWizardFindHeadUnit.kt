/*
 * Shows the "finding the HeadUnit" progress message in its own coroutine, so the caller does not
 * suspend.
 */
package com.dalvovo.innoadb

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * The returned Job lets callers cancel or join the update.
 */
internal fun launchWizardFindHeadUnit(
    scope: CoroutineScope,
    wizardFeedbackIsError: MutableState<Boolean>,
    wizardMessage: MutableState<String>,
): Job = scope.launch {
    wizardFindHeadUnitProgress(
        wizardFeedbackIsError = wizardFeedbackIsError,
        wizardMessage = wizardMessage,
    )
}
