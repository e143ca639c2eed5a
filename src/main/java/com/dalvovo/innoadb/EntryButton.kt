/*
 * Renders a text button for offline use; tapping it shows the entry screen, clears any stored gate
 * result and marks the auth check as not done.
 */
package com.dalvovo.innoadb

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun EntryButton(
    showEntryScreen: MutableState<Boolean>,
    authCheckDone: MutableState<Boolean>,
    gateResult: MutableState<AppVersionRepository.VersionGateResult?>
) {
    TextButton(onClick = {
        showEntryScreen.value = true
        gateResult.value = null
        authCheckDone.value = false
    }) {
        Text("Continue offline (downloaded apps only)")
    }
}
