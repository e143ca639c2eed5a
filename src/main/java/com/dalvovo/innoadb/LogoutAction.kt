/*
 * Logs the user out by clearing the persisted login flag and resetting the shared Compose state.
 * It shows the entry screen and clears the stored version-gate result and the auth-check-done
 * flag.
 */
package com.dalvovo.innoadb

import android.content.Context
import androidx.compose.runtime.MutableState

internal class LogoutAction(
    private val context: Context,
    private val isLoggedIn: MutableState<Boolean>,
    private val showEntryScreen: MutableState<Boolean>,
    private val gateResult: MutableState<AppVersionRepository.VersionGateResult?>,
    private val authCheckDone: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        AuthPreferences.setLoggedIn(context, false)
        isLoggedIn.value = false
        showEntryScreen.value = true
        gateResult.value = null
        authCheckDone.value = false
    }
}
