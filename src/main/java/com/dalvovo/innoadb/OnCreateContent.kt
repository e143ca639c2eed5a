/*
 * Builds the activity's root Compose screen around state holders that are handed, as mutable
 * objects, to the gate check, the surface builder and the dialog parts. A LaunchedEffect keyed on
 * the retry counter runs runLoginGateCheck, and incrementing the counter reruns it.
 * onCreateSurface draws the main surface. Two AlertDialogs are emitted after it, so they sit on
 * top: one when the gate result carries an update, and one when use is blocked and there is no
 * update. Those two conditions exclude each other, so the dialogs never show together.
 */
package com.dalvovo.innoadb

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext

internal class OnCreateContent(
    private val activity: MainActivity,
    private val launcher: ManagedActivityResultLauncher<String, Uri?>,
) {

    @Composable
    fun Content() {
        val context = LocalContext.current
        // Each holder is passed on as the state object itself, so callees can write it. The `by`
        // delegates in this function only read the current value.
        val showEntryScreenState = rememberSaveable { ShowEntryScreenState() }
        val showEntryScreen by showEntryScreenState
        val isLoggedInState = rememberSaveable { IsLoggedInState() }
        val isLoggedIn by isLoggedInState
        val authCheckDoneState = rememberSaveable { AuthCheckDoneState() }
        val authCheckMessageState = rememberSaveable { AuthCheckMessageState() }
        // Version gate result; null until the check has completed.
        val gateResult = remember { mutableStateOf<AppVersionRepository.VersionGateResult?>(null) }
        // gateResult uses plain remember, so after activity recreation it starts at null again
        // while the saveable flags survive. The retry-keyed effect then runs again in the new
        // composition and can fill it.
        val versionGate by gateResult
        val retryCounterState = rememberSaveable { RetryCounterState() }
        val retryCounter by retryCounterState
        val optionalUpdateDismissedState = rememberSaveable { OptionalUpdateDismissedState() }
        val optionalUpdateDismissed by optionalUpdateDismissedState
        // Plain remember: the update's progress and status reset on configuration change.
        // State shared by the update dialog's confirm button and text
        val updateInProgress = remember { mutableStateOf(false) }
        val updateStatus = remember { mutableStateOf("") }
        val updateProgress = remember { mutableIntStateOf(0) }
        val coroutineScope = rememberCoroutineScope()

        // Runs once on entry, and again when retryCounter increments (entry button, retry button).
        LaunchedEffect(retryCounter) {
            // The check receives the mutable holders rather than their values, so it can write its
            // outcome into gateResult and the auth-check holders and trigger recomposition.
            runLoginGateCheck(
                context, activity, retryCounterState, gateResult, authCheckDoneState, authCheckMessageState, isLoggedInState
            )
        }

        // A tap on the update notification opens the app with "open_update": the version check
        // runs, so the update dialog shows.
        LaunchedEffect(Unit) {
            // The extra is removed before acting. A new composition on the same intent, for
            // example after rotation, reruns this Unit-keyed effect, but it then finds no extra
            // and doesn't repeat the entry action.
            if (activity.intent.getBooleanExtra("open_update", false)) {
                activity.intent.removeExtra("open_update")
                // entryCompletionAction returns a function, and the trailing () invokes it at
                // once.
                entryCompletionAction(
                    showEntryScreenState, isLoggedInState, gateResult, authCheckDoneState, authCheckMessageState,
                    optionalUpdateDismissedState, retryCounterState
                )()
            }
        }

        // The value is copied into a plain local so that the null checks below can smart-cast it.
        // A delegated `by` property can't be smart-cast.
        val versionGateState = versionGate

        // Back outside the entry screen returns to it and restarts the checks.
        BackHandler(
            enabled = !showEntryScreen && !isLoggedIn,
            onBack = ShowEntryResetAction(showEntryScreenState, gateResult, authCheckDoneState)
        )

        Surface(modifier = Modifier.fillMaxSize()) {
            // The surface gets both the live gateResult holder and the versionGateState snapshot
            // taken in this composition.
            onCreateSurface(
                showEntryScreenState,
                isLoggedInState,
                authCheckDoneState,
                authCheckMessageState,
                optionalUpdateDismissedState,
                retryCounterState,
                versionGateState,
                activity,
                gateResult,
                context,
                launcher
            )
        }

        // Update dialog — rendered outside Surface so it floats on top
        // Force update: non-dismissible | Optional update: dismissible
        versionGateState?.update?.let { update ->
            if (update.forceUpdate || !optionalUpdateDismissed) { // show if forced OR not yet skipped
                // The dialog shows when the update is forced or not yet dismissed. With
                // forceUpdate false and the dismissed flag true, nothing is drawn. With
                // forceUpdate true, it is drawn whatever the flag holds. The dismiss action is
                // built with the update, so it can distinguish the two cases.
                AlertDialog(
                    onDismissRequest = OptionalUpdateDismissAction(update, optionalUpdateDismissedState),
                    confirmButton = {
                        onCreateUpdateConfirm(
                            update,
                            coroutineScope,
                            activity,
                            updateStatus,
                            updateInProgress,
                            updateProgress
                        )
                    },
                    dismissButton = {
                        onCreateUpdateDismissButton(update, optionalUpdateDismissedState)
                    },
                    title = {
                        onCreateUpdateTitle(update)
                    },
                    text = {
                        UpdateContent(
                            update,
                            updateStatus,
                            updateInProgress,
                            updateProgress
                        )
                    }
                )
            }
        }

        // ─── No-use dialog ───────────────────────────────────────────────────────
        if (versionGateState != null && !versionGateState.allowUse && versionGateState.update == null) {
            // Shown only when allowUse is false and update is null, so it never stacks with the
            // update dialog. The title and text helpers return composable lambdas, and the
            // trailing () calls them.
            AlertDialog(
                onDismissRequest = NoOpAction,
                confirmButton = {
                    RetryButton(retryCounterState)
                },
                dismissButton = {
                    EntryButton(showEntryScreenState, authCheckDoneState, gateResult)
                },
                title = { GateBlockTitle(versionGateState)() },
                text = { GateBlockMessage(versionGateState)() }
            )
        }
    }

}
