/*
 * Resolves the HeadUnit address, trying the remembered host over telnet first and otherwise
 * scanning, with progress shown in status and log.
 */
package com.dalvovo.innoadb

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun openServerAppHeadUnit(
    rememberedHost: String?,
    context: Context,
    scope: CoroutineScope,
    status: MutableState<String>,
    logText: MutableState<String>
): HeadUnitIpv6Finder.Result? {
    if (rememberedHost != null) {
        // Drops any scope suffix after '%', so a host like "fe80::1%wlan0" is tested and returned
        // as "fe80::1".
        val cleanHost = ScopedSocketAddress.normalizeHost(rememberedHost).substringBefore("%")
        val savedResult = if (cleanHost.isNotBlank() && testHeadUnitTelnetConnection(cleanHost)) {
            HeadUnitIpv6Finder.Result(cleanHost, null, null, "saved HeadUnit host from install wizard")
        } else {
            null
        }
        // A blank or unreachable saved host falls through to the scan.
        if (savedResult != null) return savedResult
    }

    // Fall back to scanning for the HeadUnit, reporting progress on the UI scope
    return HeadUnitIpv6Finder.find(context.applicationContext) { progress ->
        scope.launch {
            status.value = progress
            appendLog(logText, progress)
        }
    }
}
