/*
 * Runs HeadUnitIpv6Finder.find with the application context and sends each progress message
 * through HeadUnitMessageLauncher into the status and log states.
 */
package com.dalvovo.innoadb

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class HeadUnitFinderBlock(
    private val context: Context,
    private val scope: CoroutineScope,
    private val statusState: MutableState<String>,
    private val logTextState: MutableState<String>,
) {
    suspend operator fun invoke(scope: CoroutineScope) =
        HeadUnitIpv6Finder.find(
            context.applicationContext,
            onProgress = HeadUnitMessageLauncher(this.scope, statusState, logTextState)
        )
}
