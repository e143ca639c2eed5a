/*
 * Text-change callback that stores each edit of the hotspot password field into shared state.
 */
package com.dalvovo.innoadb

import androidx.compose.runtime.MutableState

internal class HotspotPasswordChangedAction(
    private val hotspotPassword: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(text: String) {
        hotspotPassword.value = text
    }
}
