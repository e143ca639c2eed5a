/*
 * Callback that passes the hotspot name, password, status and context to saveSelectedWifi. Status
 * comes before context there, unlike in the constructor.
 */
package com.dalvovo.innoadb

import android.content.Context
import androidx.compose.runtime.MutableState

internal class SaveSelectedWifiAction(
    private val hotspotSsid: MutableState<String>,
    private val status: MutableState<String>,
    private val context: Context,
    private val hotspotPassword: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        saveSelectedWifi(hotspotSsid, status, context, hotspotPassword)
    }
}
