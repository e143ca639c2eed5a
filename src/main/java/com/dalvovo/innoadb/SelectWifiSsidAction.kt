/*
 * Callback bound to one scanned network name. It hands that name, together with the hotspot name,
 * dialog visibility and status states, to selectWifiSsid.
 */
package com.dalvovo.innoadb

import androidx.compose.runtime.MutableState

internal class SelectWifiSsidAction(
    private val ssid: String,
    private val hotspotSsid: MutableState<String>,
    private val showWifiScanDialog: MutableState<Boolean>,
    private val status: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        selectWifiSsid(hotspotSsid, showWifiScanDialog, status, ssid)
    }
}
