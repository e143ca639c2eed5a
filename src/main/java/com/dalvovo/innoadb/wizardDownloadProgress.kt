/*
 * Sets the "downloading the app" progress message and its error flag through setWizardProgress.
 */
package com.dalvovo.innoadb

import androidx.compose.runtime.MutableState

internal suspend fun wizardDownloadProgress(
    wizardFeedbackIsError: MutableState<Boolean>,
    wizardMessage: MutableState<String>,
) {
    setWizardProgress(wizardFeedbackIsError, wizardMessage, "Please wait, downloading the app...")
}
