/*
 * Sets the "sending the open command" progress message and its error flag through
 * setWizardProgress.
 */
package com.dalvovo.innoadb

import androidx.compose.runtime.MutableState

internal suspend fun wizardOpenCommandProgress(
    wizardFeedbackIsError: MutableState<Boolean>,
    wizardMessage: MutableState<String>,
) {
    setWizardProgress(wizardFeedbackIsError, wizardMessage, "Please wait, sending the open command...")
}
