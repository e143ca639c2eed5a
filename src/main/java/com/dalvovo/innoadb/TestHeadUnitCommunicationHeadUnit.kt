/*
 * Searches for the HeadUnit by scanning only, returning the result or null.
 */
package com.dalvovo.innoadb

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun testHeadUnitCommunicationHeadUnit(
    context: Context,
    scope: CoroutineScope,
    status: MutableState<String>,
    logText: MutableState<String>
): HeadUnitIpv6Finder.Result? {
    return HeadUnitIpv6Finder.find(context.applicationContext) { progress ->
        scope.launch {
            status.value = progress
            appendLog(logText, progress)
        }
    }
}
