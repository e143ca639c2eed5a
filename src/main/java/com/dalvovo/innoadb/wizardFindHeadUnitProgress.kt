/*
 * Sets the "finding the HeadUnit" progress message and its error flag through setWizardProgress.
 */
package com.dalvovo.innoadb

import androidx.compose.runtime.MutableState

internal suspend fun wizardFindHeadUnitProgress(
    wizardFeedbackIsError: MutableState<Boolean>,
    wizardMessage: MutableState<String>,
) {
    setWizardProgress(wizardFeedbackIsError, wizardMessage, "Please wait, finding the HeadUnit to open the app...")
}
