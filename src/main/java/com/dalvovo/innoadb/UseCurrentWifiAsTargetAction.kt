/*
 * Callback that passes the context, along with the status and hotspot name states, to
 * useCurrentWifiAsTarget.
 */
package com.dalvovo.innoadb

import android.content.Context
import androidx.compose.runtime.MutableState

internal class UseCurrentWifiAsTargetAction(
    private val context: Context,
    private val status: MutableState<String>,
    private val hotspotSsid: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        useCurrentWifiAsTarget(context, status, hotspotSsid)
    }
}
