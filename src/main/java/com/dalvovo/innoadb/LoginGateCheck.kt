/*
 * Drives the startup login check by writing its progress into shared Compose states that the UI
 * observes. The version gate runs first on the IO dispatcher. Only if it allows use is the saved
 * session compared against the stored credentials and re-checked with the server. Every path past
 * the retry-counter check ends with authCheckDone set to true, so that flag marks completion.
 */
package com.dalvovo.innoadb

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Runs the app version gate, then restores the saved session when allowed. Skipped while the retry counter is 0. */
internal suspend fun runLoginGateCheck(
    context: Context,
    activity: MainActivity,
    retryCounter: MutableIntState,
    gateResult: MutableState<AppVersionRepository.VersionGateResult?>,
    authCheckDone: MutableState<Boolean>,
    authCheckMessage: MutableState<String>,
    isLoggedIn: MutableState<Boolean>
) {
    if (retryCounter.intValue == 0) return
    // Reset before the gate runs, so the UI shows the in-progress message instead of a previous
    // result.
    gateResult.value = null
    authCheckDone.value = false
    authCheckMessage.value = "Checking app version..."
    val gate = withContext(Dispatchers.IO) {
        AppVersionRepository.checkGate(activity.applicationContext)
    }
    gateResult.value = gate
    if (!gate.allowUse) {
        authCheckDone.value = true
        return
    }

    AuthPreferences.migrateLegacyPassword(context.applicationContext)
    if (!AuthPreferences.isLoggedIn(context)) {
        isLoggedIn.value = false
        authCheckDone.value = true
        return
    }

    val username = AuthPreferences.getUsername(context)
    val credentials = LoginCredentialStore.load(context.applicationContext)
    // A blank saved username, missing credentials, or a stored username that differs beyond letter
    // case all force a fresh sign-in; for example, "Ann" still matches a stored "ann".
    if (username.isBlank() || credentials == null || !credentials.username.equals(username, ignoreCase = true)) {
        AuthPreferences.setLoggedIn(context, false)
        isLoggedIn.value = false
        authCheckMessage.value = "Please sign in again."
        authCheckDone.value = true
        return
    }

    authCheckMessage.value = "Checking saved login..."
    val result = reloginToServer(activity.applicationContext, credentials.username, credentials.password)
    if (result.success) {
        isLoggedIn.value = true
    } else {
        // A failed relogin drops both the logged-in flag and the stored credentials. A blank
        // server message falls back to the generic prompt.
        AuthPreferences.setLoggedIn(context, false)
        LoginCredentialStore.clear(context.applicationContext)
        isLoggedIn.value = false
        authCheckMessage.value = result.message?.takeIf { it.isNotBlank() } ?: "Please sign in again."
    }
    authCheckDone.value = true
}
