/*
 * Runs a HeadUnitIpv6Finder search with the application context and returns its result unchanged,
 * including null. Each progress report from the finder is passed to a fresh CheckHeadUnitLauncher,
 * so the wizard's shared states show the check-communication text while the search runs.
 */
package com.dalvovo.innoadb

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class CheckHeadUnitSearch(
    private val context: Context,
    private val scope: CoroutineScope,
    private val wizardFeedbackIsError: MutableState<Boolean>,
    private val wizardMessage: MutableState<String>
) : suspend (CoroutineScope) -> HeadUnitIpv6Finder.Result? {

    override suspend fun invoke(receiver: CoroutineScope): HeadUnitIpv6Finder.Result? {
        // Progress updates are launched in the screen's scope, not in the search's scope
        return HeadUnitIpv6Finder.find(context.applicationContext) { message ->
            CheckHeadUnitLauncher(scope, wizardFeedbackIsError, wizardMessage).invoke(message)
        }
    }
}
