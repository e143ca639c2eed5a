/*
 * Resets the shared Compose state for a new version check. It hides the entry screen, clears the
 * in-memory login flag, the gate result and the auth-check-done flag, and restores the checking
 * message.
 */
package com.dalvovo.innoadb

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class RetryVersionCheckAction(
    private val showEntryScreen: MutableState<Boolean>,
    private val isLoggedIn: MutableState<Boolean>,
    private val gateResult: MutableState<AppVersionRepository.VersionGateResult?>,
    private val authCheckDone: MutableState<Boolean>,
    private val authCheckMessage: MutableState<String>,
    private val optionalUpdateDismissed: MutableState<Boolean>,
    private val retryCounter: MutableIntState
) : () -> Unit {
    override fun invoke() {
        showEntryScreen.value = false
        isLoggedIn.value = false
        gateResult.value = null
        authCheckDone.value = false
        authCheckMessage.value = "Checking app version..."
        optionalUpdateDismissed.value = false
        // The counter changes on every call, unlike the other fields, which may already hold these
        // values.
        retryCounter.intValue += 1
    }
}
