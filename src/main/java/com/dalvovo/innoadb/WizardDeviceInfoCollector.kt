package com.dalvovo.innoadb

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Lambda that shows a fixed wait message in the wizard UI state
// whenever device info collection reports progress.

fun wizardDeviceInfoCollector(
    wizardFeedbackIsError: MutableState<Boolean>,
    wizardMessage: MutableState<String>
): suspend (String) -> Unit = { _ ->
    withContext(Dispatchers.Main) {
        // The reported text is ignored: every progress report shows this same fixed message, set
        // on Main.
        setWizardProgress(wizardFeedbackIsError, wizardMessage, "Please wait, fetching Device ID...")
    }
}
