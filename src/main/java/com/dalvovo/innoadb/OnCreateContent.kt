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

/**
 * Wires the activity and its file-picker launcher into the composable tree; the launcher is passed
 * down to the surface.
 */
internal class OnCreateContent(
    private val activity: MainActivity,
    private val launcher: ManagedActivityResultLauncher<String, Uri?>,
) {

    @Composable
    fun Content() {
        val context = LocalContext.current
        // Saveable flags survive rotation; a skipped optional update stays hidden after
        // recreation.
        var showEntryScreen by rememberSaveable { mutableStateOf(true) }
        var isLoggedIn by rememberSaveable { mutableStateOf(false) }
        var authCheckDone by rememberSaveable { mutableStateOf(false) }
        var authCheckMessage by rememberSaveable { mutableStateOf("") }
        // Version gate result; null until the check has completed.
        var versionGate by remember { mutableStateOf<AppVersionRepository.VersionGateResult?>(null) }
        // Key of the LaunchedEffect below; each increment re-runs every check.
        var retryCounter by rememberSaveable { mutableIntStateOf(0) }
        var optionalUpdateDismissed by rememberSaveable { mutableStateOf(false) }
        // Plain remember: acknowledgement, selection and typed text reset on configuration change.
        var dialogAcknowledged by remember { mutableStateOf(false) }
        // State shared by the update dialog's confirm button and text
        var inputText by remember { mutableStateOf("") }
        var selectedIndex by remember { mutableIntStateOf(0) }
        val coroutineScope = rememberCoroutineScope()

        // Runs once on entry, and again when retryCounter increments (retry button).
        LaunchedEffect(retryCounter) {
            // Auth results are published and authCheckDone set before the version gate resolves,
            // so the surface can show auth state while versionGate is still null.
            isLoggedIn = activity.isLoggedIn(context)
            authCheckMessage = activity.authCheckMessage(context)
            authCheckDone = true
            versionGate = activity.resolveVersionGate(context)
        }

        // Local copy so the delegated state can be smart-cast after null checks.
        val versionGateState = versionGate

        // Back outside the entry screen returns to it and restarts the checks.
        BackHandler(enabled = !showEntryScreen && !isLoggedIn, onBack = {
            showEntryScreen = true
            versionGate = null
            authCheckDone = false
        })

        Surface(modifier = Modifier.fillMaxSize()) {
            // Trailing lambda lets the surface return to the entry screen.
            onCreateSurface(
                showEntryScreen,
                isLoggedIn,
                authCheckDone,
                authCheckMessage,
                optionalUpdateDismissed,
                retryCounter,
                versionGateState,
                activity,
                context,
                launcher
            ) { showEntryScreen = true }
        }

        // Update dialog — rendered outside Surface so it floats on top
        // Force update: non-dismissible | Optional update: dismissible
        versionGateState?.update?.let { update ->
            if (update.forceUpdate || !optionalUpdateDismissed) { // show if forced OR not yet skipped
                AlertDialog(
                    onDismissRequest = {
                        if (!update.forceUpdate) {
                            // A forced update ignores outside taps and back; only optional ones
                            // can be closed.
                            optionalUpdateDismissed = true
                        }
                    },
                    confirmButton = {
                        onCreateUpdateConfirm(
                            update,
                            dialogAcknowledged,
                            coroutineScope,
                            activity,
                            selectedIndex,
                            inputText,
                            { dialogAcknowledged = it },
                            { selectedIndex = it },
                            { inputText = it }
                        )
                    },
                    dismissButton = {
                        onCreateUpdateDismissButton(update) {
                            // Shares the flag with onDismissRequest, so either path hides the
                            // optional dialog.
                            optionalUpdateDismissed = true
                        }
                    },
                    title = {
                        onCreateUpdateTitle(update)
                    },
                    text = {
                        onCreateUpdateText(
                            update,
                            inputText,
                            dialogAcknowledged,
                            selectedIndex
                        )
                    }
                )
            }
        }

        // ─── No-use dialog ───────────────────────────────────────────────────────
        if (versionGateState != null && !versionGateState.allowUse && versionGateState.update == null) {
            // Shown only when use is blocked and no update is offered; empty onDismissRequest
            // keeps it open until a button is pressed.
            AlertDialog(
                onDismissRequest = {},
                confirmButton = {
                    onCreateNoUseConfirm {
                        // Changing the effect key re-runs the auth and version checks.
                        retryCounter++
                    }
                },
                dismissButton = {
                    onCreateNoUseDismissButton {
                        showEntryScreen = true
                        // Clearing the gate removes this dialog immediately.
                        versionGate = null
                        authCheckDone = false
                    }
                },
                title = { onCreateNoUseTitle(versionGateState) },
                text = { onCreateNoUseText(versionGateState) }
            )
        }
    }

}
