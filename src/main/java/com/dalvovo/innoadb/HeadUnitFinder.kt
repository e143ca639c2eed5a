package com.dalvovo.innoadb

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// UI-side wrapper around HeadUnitIpv6Finder
// that bridges results into Compose state and logging.

internal suspend fun findHeadUnit(
    context: Context,
    scope: CoroutineScope,
    status: MutableState<String>,
    logText: MutableState<String>
): HeadUnitIpv6Finder.Result? = HeadUnitIpv6Finder.find(context.applicationContext) { message ->
    scope.launch {
        // Each message is launched in scope, so status and log are updated together by scope's
        // coroutine, not inside the finder callback.
        status.value = message
        appendLog(logText, message)
    }
}
