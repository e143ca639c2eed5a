/*
 * Callback that hides the network scan dialog by clearing its visibility state.
 */
package com.dalvovo.innoadb

import androidx.compose.runtime.MutableState

internal class DismissWifiScanDialogAction(
    private val showWifiScanDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showWifiScanDialog.value = false
    }
}
