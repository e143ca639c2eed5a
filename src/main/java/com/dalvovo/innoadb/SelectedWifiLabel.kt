/*
 * Draws a network name as left-aligned, full-width text inside a row and appends a check mark when
 * the name equals the stored hotspot name.
 */
package com.dalvovo.innoadb

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign

internal class SelectedWifiLabel(
    private val ssid: String,
    private val hotspotSsid: MutableState<String>,
) {
    /**
     * Only the stored name is trimmed before comparing, so a stored " Home " matches the row
     * "Home", but a scanned name with outer spaces never matches.
     */
    @Composable
    operator fun RowScope.invoke() {
        // Mark the network that is currently chosen as the hotspot target
        Text(
            text = if (ssid == hotspotSsid.value.trim()) {
                "$ssid  \u2713"
            } else {
                ssid
            },
            modifier = Modifier.fillMaxWidth(),
            textAlign = TextAlign.Start,
        )
    }
}
