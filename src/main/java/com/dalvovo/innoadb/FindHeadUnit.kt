/*
 * Searches for the head unit with HeadUnitIpv6Finder using the application context; each finder
 * message is logged in a coroutine launched in scope, so the callback does not wait for the
 * update.
 */
package com.dalvovo.innoadb

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal suspend fun findHeadUnitForInstall(
    context: Context,
    scope: CoroutineScope,
    status: MutableState<String>,
    logText: MutableState<String>,
): HeadUnitIpv6Finder.Result? =
    HeadUnitIpv6Finder.find(context.applicationContext) { message ->
        launchInstallMessageLog(scope, message, status, logText)
    }
