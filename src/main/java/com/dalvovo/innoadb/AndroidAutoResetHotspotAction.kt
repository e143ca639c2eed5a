/*
 * Resets the stored hotspot settings to their defaults, then reloads the SSID and password from
 * preferences into the shared Compose states and sets a status message. The reset must run before
 * these reads.
 */
package com.dalvovo.innoadb

import android.content.Context
import androidx.compose.runtime.MutableState

internal class AndroidAutoResetHotspotAction(
    private val context: Context,
    private val hotspotSsid: MutableState<String>,
    private val hotspotPassword: MutableState<String>,
    private val status: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        AndroidAutoPreferences.resetHotspotConfigToDefaults(context)

        // Because these reads come after the reset, the fields show whatever the preferences now
        // hold, not the text that was there before.
        hotspotSsid.value =
            AndroidAutoPreferences.getHotspotSsid(context)

        hotspotPassword.value =
            AndroidAutoPreferences.getHotspotPassword(context)

        status.value =
            "Wi-Fi selection cleared. Select the HeadUnit SSID first. Auto reconnect is controlled only from the widget."
    }
}
