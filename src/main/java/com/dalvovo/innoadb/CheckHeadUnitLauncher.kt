/*
 * Progress callback that hands each report to a new coroutine launched in the held scope, showing
 * the check-communication text.
 */
package com.dalvovo.innoadb

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class CheckHeadUnitLauncher(
    private val scope: CoroutineScope,
    private val wizardFeedbackIsError: MutableState<Boolean>,
    private val wizardMessage: MutableState<String>
) : suspend (String) -> Unit {

    override suspend fun invoke(message: String) {
        // launch returns at once, so the reporting search goes on without waiting for the update.
        scope.launch(block = CheckHeadUnitProgressUpdate(wizardFeedbackIsError, wizardMessage))
    }
}
