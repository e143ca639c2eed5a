/*
 * Wraps the twelve pieces of install-wizard and code-entry state into a lambda that, when invoked,
 * passes them all in a fixed order to closeInstallWizard.
 */
package com.dalvovo.innoadb

import androidx.compose.runtime.MutableState
import com.dalvovo.innoadb.ServerAppRepository.ServerApp

/**
 * Building the lambda changes no state; the state is only touched when the returned function runs.
 * Several parameters share a type, so the forwarded order must match closeInstallWizard's
 * positional parameters exactly.
 */
fun InstallFromServerContentCloseWizardAction(
    isRunning: MutableState<Boolean>,
    wizardApp: MutableState<ServerApp?>,
    wizardStep: MutableState<Int>,
    wizardMessage: MutableState<String>,
    wizardFeedbackIsError: MutableState<Boolean>,
    wizardLog: MutableState<String>,
    wizardDeviceId: MutableState<String?>,
    wizardHeadUnitHost: MutableState<String?>,
    wizardDownloadedApp: MutableState<ServerApp?>,
    warrantyAgreementApp: MutableState<ServerApp?>,
    downloadCode: MutableState<String>,
    codeError: MutableState<String?>
) = {
    closeInstallWizard(
        isRunning,
        wizardApp,
        wizardStep,
        wizardMessage,
        wizardFeedbackIsError,
        wizardLog,
        wizardDeviceId,
        wizardHeadUnitHost,
        wizardDownloadedApp,
        warrantyAgreementApp,
        downloadCode,
        codeError
    )
}
