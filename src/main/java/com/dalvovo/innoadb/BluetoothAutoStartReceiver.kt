/*
 * Starts the Android Auto hotspot helper whenever a Bluetooth device connects, but only if
 * AndroidAutoPreferences allows auto-start for that device. The SSID, password, host and port are
 * all read from those preferences through the application context.
 */
package com.dalvovo.innoadb

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

@SuppressLint("MissingPermission")
class BluetoothAutoStartReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        if (intent?.action != BluetoothDevice.ACTION_ACL_CONNECTED) return
        val appContext = context.applicationContext
        val device = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
        if (!AndroidAutoPreferences.shouldAutoStartFor(appContext, device)) return
        // Any exception thrown while starting the helper is swallowed here, so a failed start
        // never crashes the receiver.
        runCatching {
            AndroidAutoWifiService.startHotspotHelper(
                appContext,
                AndroidAutoPreferences.getHotspotSsid(appContext),
                AndroidAutoPreferences.getHotspotPassword(appContext),
                AndroidAutoPreferences.getHotspotHost(appContext),
                AndroidAutoPreferences.getHotspotPort(appContext)
            )
        }
    }
}
