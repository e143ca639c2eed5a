/*
 * Callback that asks refreshWifiNetworks to update the scanned list, dialog visibility and status,
 * passing false as the last argument. It differs from RetryWifiNetworksAction only in that flag.
 */
package com.dalvovo.innoadb

import android.content.Context
import androidx.compose.runtime.MutableState

internal class RefreshWifiNetworksAction(
    private val context: Context,
    private val availableWifiSsids: MutableState<List<String>>,
    private val showWifiScanDialog: MutableState<Boolean>,
    private val status: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        refreshWifiNetworks(context, availableWifiSsids, showWifiScanDialog, status, false)
    }
}
