/*
 * Renders one row of the scanned network list as a full-width text button. Tapping it runs a
 * SelectWifiSsidAction for that row's name, and the label marks the row when it matches the
 * current hotspot target.
 */
package com.dalvovo.innoadb

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

internal class AndroidAutoItemContent(
    private val items: List<String>,
    private val showWifiScanDialog: MutableState<Boolean>,
    private val status: MutableState<String>,
    private val hotspotSsid: MutableState<String>,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // index must lie within items, or the lookup throws.
        val ssid = items[index]
        // Keyed on the row's name and two state holders, so the same callback object survives
        // recomposition of an unchanged row.
        val onClick = remember(showWifiScanDialog, status, ssid) {
            SelectWifiSsidAction(ssid, hotspotSsid, showWifiScanDialog, status)
        }
        TextButton(
            onClick = onClick,
            modifier = Modifier.fillMaxWidth(),
        ) {
            with(SelectedWifiLabel(ssid, hotspotSsid)) { invoke() }
        }
    }
}
