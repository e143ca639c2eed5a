/*
 * Picks the single screen to compose from shared state, checked in a fixed order: the entry
 * screen, then a progress view until the version gate and auth check finish, then a block message,
 * then login, and finally the main app. Each branch returns after composing, so a later check runs
 * only once every earlier one has passed. The mutable holders are passed on to the action
 * builders, so those actions share the same state this class reads.
 */
package com.dalvovo.innoadb

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * gate is a fixed value used for the checks below, while gateResult is the mutable holder given to
 * the entry and logout actions.
 */
class MainContent(
    private val showEntryScreen: MutableState<Boolean>,
    private val isLoggedIn: MutableState<Boolean>,
    private val authCheckDone: MutableState<Boolean>,
    private val authCheckMessage: MutableState<String>,
    private val optionalUpdateDismissed: MutableState<Boolean>,
    private val retryCounter: MutableIntState,
    private val gate: AppVersionRepository.VersionGateResult?,
    private val activity: MainActivity,
    private val gateResult: MutableState<AppVersionRepository.VersionGateResult?>,
    private val context: Context,
    private val apkPicker: ManagedActivityResultLauncher<String, Uri?>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        if (showEntryScreen.value) {
            // The remember keys are the holder objects, not their values, so the entry action is
            // reused until a different holder is passed in. gateResult is not a key.
            EntryScreen(
                onOpenStore =
                    remember(
                        showEntryScreen,
                        isLoggedIn,
                        authCheckDone,
                        authCheckMessage,
                        optionalUpdateDismissed,
                        retryCounter,
                    ) {
                        entryCompletionAction(
                            showEntryScreen = showEntryScreen,
                            isLoggedIn = isLoggedIn,
                            gateState = gateResult,
                            authCheckDone = authCheckDone,
                            authCheckMessage = authCheckMessage,
                            optionalUpdateDismissed = optionalUpdateDismissed,
                            retryCounter = retryCounter,
                        )
                    },
            )
            return
        }

        // The gate test comes first, so gate is non-null in every branch below.
        if (gate == null || !authCheckDone.value) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                    CircularProgressIndicator()
                    Text(authCheckMessage.value, modifier = Modifier.padding(top = 16.dp))
                }
            }
            return
        }

        if (!gate.allowUse) {
            Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
                // ifBlank gives the fallback text when blockMessage is empty or only whitespace.
                Text(gate.blockMessage.ifBlank { "The application cannot start without a successful version check." })
            }
            return
        }

        // Reached only after the gate allows use, so a blocked version never shows the login
        // screen.
        if (!isLoggedIn.value) {
            // Unlike the entry action, this action is built again on each composition of this
            // branch.
            LoginScreen(
                onLogin =
                    loginAction(
                        context = context,
                        isLoggedIn = isLoggedIn,
                    ),
            )
            return
        }

        AppScreen(
            viewModel = activity.viewModel,
            apkPicker = apkPicker,
            onLogout =
                logoutAction(
                    context = context,
                    isLoggedIn = isLoggedIn,
                    showEntryScreen = showEntryScreen,
                    gateState = gateResult,
                    authCheckDone = authCheckDone,
                ),
        )
    }
}
