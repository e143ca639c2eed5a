package com.dalvovo.innoadb

import androidx.compose.runtime.MutableState

/**
 * Progress helpers shared by the install, wizard and debugging pieces. A log is one text that
 * grows by a line per message.
 */
internal fun appendLog(logText: MutableState<String>, message: String) {
    logText.value = if (logText.value.isEmpty()) message else logText.value + "\n" + message
}

/** The install screens' name for [appendLog]. */
internal fun appendInstallLog(logText: MutableState<String>, message: String) = appendLog(logText, message)

internal fun setInstallStatus(status: MutableState<String>, message: String) {
    status.value = message
}

/** A progress text is never shown as an error. */
internal fun setWizardProgress(
    wizardFeedbackIsError: MutableState<Boolean>,
    wizardMessage: MutableState<String>,
    message: String,
) {
    wizardFeedbackIsError.value = false
    wizardMessage.value = message
}

internal fun wizardInstallDownloadedResultProgress(
    wizardFeedbackIsError: MutableState<Boolean>,
    wizardMessage: MutableState<String>,
) = setWizardProgress(wizardFeedbackIsError, wizardMessage, "Please wait, installing the downloaded app on the HeadUnit...")

internal fun appendTerminalOutput(value: String, terminalOutput: MutableState<String>) {
    terminalOutput.value = terminalOutput.value + "\n" + value
}
