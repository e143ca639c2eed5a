/*
 * Forwards a host and a port to their change callbacks, turning the port into text, then opens the
 * settings tab. For example, port 5555 is passed as "5555".
 */
package com.dalvovo.innoadb

import androidx.compose.runtime.MutableState

internal class SettingsHostPortAction(
    private val onHostChanged: (String) -> Unit,
    private val onPortChanged: (String) -> Unit,
    private val selectedScreen: MutableState<MainTab?>
) : (String, Int) -> Unit {
    override fun invoke(host: String, port: Int) {
        onHostChanged(host)
        onPortChanged(port.toString())
        selectedScreen.value = MainTab.SETTINGS
    }
}
