/*
 * Returns to the entry screen by setting its flag and clearing the version-gate result and the
 * auth-check-done flag; login state is left as it is.
 */
package com.dalvovo.innoadb

import androidx.compose.runtime.MutableState

internal class ShowEntryResetAction(
    private val showEntryScreen: MutableState<Boolean>,
    private val gateResult: MutableState<AppVersionRepository.VersionGateResult?>,
    private val authCheckDone: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showEntryScreen.value = true
        gateResult.value = null
        authCheckDone.value = false
    }
}
