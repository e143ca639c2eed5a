/*
 * Text-change callback that writes each edit of the hotspot name into shared state.
 */
package com.dalvovo.innoadb

import androidx.compose.runtime.MutableState

internal class HotspotSsidChangedAction(
    private val hotspotSsid: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(text: String) {
        hotspotSsid.value = text
    }
}
