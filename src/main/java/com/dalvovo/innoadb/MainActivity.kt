/*
 * Hosts the Compose UI. On creation it asks for any missing network-related permissions, schedules
 * update notifications, publishes launcher shortcuts and installs the themed content with an APK
 * picker launcher. The activity's view model is shared with that content, and a full permission
 * grant makes it refresh the gateway IP.
 */
package com.dalvovo.innoadb

import android.Manifest
import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

class MainActivity : ComponentActivity() {

    /**
     * Scoped to this activity through viewModels(), so it survives configuration changes and is
     * the same instance the permission callback refreshes.
     */
    internal val viewModel: MainViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestNetworkPermissionsIfNeeded()
        AppUpdateNotificationScheduler.schedule(this)
        AndroidAutoLauncherShortcuts.ensurePublished(applicationContext)
        enableEdgeToEdge()
        setContent {
            val context = this@MainActivity
            // GetContent opens the system content picker; the chosen Uri is handed to the callback
            // that onApkPicked builds for this activity.
            val launcher = rememberLauncherForActivityResult(
                ActivityResultContracts.GetContent(),
                onApkPicked(context)
            )
            InnoStoreTheme {
                MainActivityContent(activity = context, launcher = launcher)
            }
        }
    }

    /**
     * Replaces the current intent so later reads of [getIntent] see the latest one.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
    }

    private fun requestNetworkPermissionsIfNeeded() {
        // Fine location is always requested. API 33+ adds nearby Wi-Fi and notifications, and API
        // 31+ adds Bluetooth connect. Only ungranted ones are requested, and nothing is asked when
        // all are held.
        val requested = mutableListOf(
            Manifest.permission.ACCESS_FINE_LOCATION
        )
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requested.add(Manifest.permission.NEARBY_WIFI_DEVICES)
            requested.add(Manifest.permission.POST_NOTIFICATIONS)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            requested.add(Manifest.permission.BLUETOOTH_CONNECT)
        }
        val missing = requested.filter { permission ->
            ContextCompat.checkSelfPermission(this, permission) != android.content.pm.PackageManager.PERMISSION_GRANTED
        }
        if (missing.isNotEmpty()) {
            ActivityCompat.requestPermissions(this, missing.toTypedArray(), NETWORK_PERMISSION_REQUEST_CODE)
        }
    }

    @Deprecated("Using a deprecated API.")
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == NETWORK_PERMISSION_REQUEST_CODE) {
            // Refreshes only when every requested permission was granted; an empty result array,
            // as after a cancelled request, does nothing.
            if (grantResults.isNotEmpty() && grantResults.all { it == android.content.pm.PackageManager.PERMISSION_GRANTED }) {
                viewModel.refreshGatewayIp()
            }
        }
    }

    companion object {
        private const val NETWORK_PERMISSION_REQUEST_CODE = 2101
    }
}
