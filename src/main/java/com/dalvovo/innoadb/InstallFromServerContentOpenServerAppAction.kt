/*
 * Returns a click handler that, when invoked, hands the app and the shared running, log, status,
 * preference and head-unit host state to openServerApp.
 */
package com.dalvovo.innoadb

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import com.dalvovo.innoadb.ServerAppRepository.ServerApp
import kotlinx.coroutines.CoroutineScope

/**
 * The app comes first in this parameter list but last in the arguments forwarded to openServerApp.
 */
fun InstallFromServerContentOpenServerAppAction(
    app: ServerApp,
    scope: CoroutineScope,
    context: Context,
    isRunning: MutableState<Boolean>,
    logText: MutableState<String>,
    status: MutableState<String>,
    installPrefs: SharedPreferences,
    wizardHeadUnitHost: MutableState<String?>
) = {
    openServerApp(scope, context, isRunning, logText, status, installPrefs, wizardHeadUnitHost, app)
}
