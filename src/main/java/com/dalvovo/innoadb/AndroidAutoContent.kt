/*
 * Holds the tab's form in local Compose state seeded from AndroidAutoPreferences, and writes it
 * back only through explicit actions. Save stores the SSID and password, tapping a paired device
 * stores the Bluetooth choice, and the not-set button clears it. Wi-Fi names come from the current
 * connection or from a scan whose results fill a dialog list. A polling loop mirrors
 * WirelessHelperService.isRunning into isRunning, which decides both the start/stop button's label
 * and which controller call it makes. A status string shows the outcome of each action.
 */
package com.dalvovo.innoadb

import android.annotation.SuppressLint
import android.bluetooth.BluetoothManager
import android.content.Context
import android.net.wifi.WifiManager
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.dalvovo.innoadb.helpercore.WirelessHelperService
import kotlinx.coroutines.delay

/**
 * The ANDROID_AUTO tab: the HeadUnit hotspot the helper looks for, the helper's start / stop
 * button and the Bluetooth device whose connection starts the helper.
 */
@Composable
internal fun AndroidAutoContent() {
    val context = LocalContext.current
    // Read from preferences only when first composed. Edits stay in memory until Save, so leaving
    // the tab drops unsaved changes.
    val hotspotSsid = remember { mutableStateOf(AndroidAutoPreferences.getHotspotSsid(context)) }
    val hotspotPassword = remember { mutableStateOf(AndroidAutoPreferences.getHotspotPassword(context)) }
    val availableWifiSsids = remember { mutableStateOf(emptyList<String>()) }
    val showWifiScanDialog = remember { WifiScanDialogStateFactory() }
    val status = remember { StatusState() }
    val isRunning = remember { IsRunningState() }
    // Paired devices are read once, so a device paired later appears only after the tab is
    // composed again.
    val pairedDevices = remember { pairedBluetoothDevices(context) }
    val selectedBluetoothName = remember { mutableStateOf(AndroidAutoPreferences.getSelectedBluetoothName(context)) }

    // Follows the service, which the widget, shortcuts and Bluetooth also start and stop.
    LaunchedEffect(Unit) {
        // Polls every 800 ms while the tab is in composition. The LaunchedEffect coroutine is
        // cancelled when the tab leaves, which ends the loop at the delay.
        while (true) {
            isRunning.value = WirelessHelperService.isRunning()
            delay(800)
        }
    }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        OutlinedTextField(
            value = hotspotSsid.value,
            onValueChange = remember { HotspotSsidChangedAction(hotspotSsid) },
            label = { Text("HeadUnit Wi-Fi SSID") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
            value = hotspotPassword.value,
            onValueChange = remember { HotspotPasswordChangedAction(hotspotPassword) },
            label = { Text("HeadUnit Wi-Fi password") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            modifier = Modifier.fillMaxWidth(),
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Unlike the text-field callbacks, these action objects are built anew on each
            // recomposition.
            OutlinedButton(onClick = UseCurrentWifiAsTargetAction(context, status, hotspotSsid), modifier = Modifier.weight(1f)) {
                Text("Use current Wi-Fi")
            }
            OutlinedButton(
                onClick = RefreshWifiNetworksAction(context, availableWifiSsids, showWifiScanDialog, status),
                modifier = Modifier.weight(1f),
            ) { Text(stringResource(R.string.refresh_list)) }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = SaveSelectedWifiAction(hotspotSsid, status, context, hotspotPassword), modifier = Modifier.weight(1f)) {
                Text("Save")
            }
            OutlinedButton(
                onClick = AndroidAutoResetHotspotAction(context, hotspotSsid, hotspotPassword, status),
                modifier = Modifier.weight(1f),
            ) { Text(stringResource(R.string.reset)) }
        }
        // The label and the call both read isRunning as last polled. A start or stop made
        // elsewhere shows here only after the next poll. A failure from either call goes to
        // status; a success leaves status as it was.
        Button(
            onClick = {
                val result = if (isRunning.value) WirelessServiceController.stop(context) else WirelessServiceController.start(context)
                result.exceptionOrNull()?.let { status.value = "Android Auto helper failed: ${it.message ?: it.javaClass.simpleName}" }
            },
            modifier = Modifier.fillMaxWidth(),
        ) { Text(stringResource(if (isRunning.value) R.string.entry_stop_service else R.string.entry_start_service)) }
        Text(stringResource(R.string.status_prefix, status.value), style = MaterialTheme.typography.bodyMedium)

        Text(stringResource(R.string.bluetooth_auto_start), style = MaterialTheme.typography.titleMedium)
        Text(stringResource(R.string.auto_start_wait_description), style = MaterialTheme.typography.bodySmall)
        // A blank stored name shows the not-set text instead.
        Text(stringResource(R.string.selected_bluetooth_device, selectedBluetoothName.value.ifBlank { stringResource(R.string.not_set) }))
        if (selectedBluetoothName.value.isNotBlank()) Text(stringResource(R.string.bluetooth_auto_start_ready))
        Text(stringResource(R.string.select_paired_bluetooth_device), style = MaterialTheme.typography.labelLarge)
        if (pairedDevices.isEmpty()) Text(stringResource(R.string.no_paired_bluetooth_devices))
        pairedDevices.forEach { device ->
            TextButton(
                onClick = {
                    AndroidAutoPreferences.setSelectedBluetoothDevice(context, device.name, device.address)
                    selectedBluetoothName.value = device.name.ifBlank { device.address }
                    status.value = context.getString(R.string.bluetooth_auto_start_set)
                },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("${device.name} (${device.address})", modifier = Modifier.fillMaxWidth()) }
        }
        TextButton(
            onClick = {
                AndroidAutoPreferences.clearSelectedBluetoothDevice(context)
                selectedBluetoothName.value = ""
            },
        ) { Text(stringResource(R.string.not_set)) }
    }

    // refreshWifiNetworks sets this flag, and both dialog buttons and dismissal go through actions
    // that share it.
    if (showWifiScanDialog.value) {
        AlertDialog(
            onDismissRequest = DismissWifiScanDialogAction(showWifiScanDialog),
            title = { Text("HeadUnit Wi-Fi") },
            text = { LazyColumn(content = AndroidAutoWifiList(availableWifiSsids, showWifiScanDialog, status, hotspotSsid)) },
            confirmButton = {
                TextButton(onClick = RetryWifiNetworksAction(context, availableWifiSsids, showWifiScanDialog, status)) {
                    Text(stringResource(R.string.retry))
                }
            },
            dismissButton = {
                TextButton(onClick = DismissWifiScanDialogAction(showWifiScanDialog)) { Text(stringResource(R.string.close)) }
            },
        )
    }
}

/** Paired devices; none when Bluetooth is missing, off or not permitted. */
@SuppressLint("MissingPermission")
private fun pairedBluetoothDevices(context: Context): List<PairedBluetoothDevice> = runCatching {
    // An absent manager or adapter gives an empty set through orEmpty. Any exception, such as a
    // SecurityException without Bluetooth permission, falls back to the empty list. Null device
    // names become empty strings.
    context.getSystemService(BluetoothManager::class.java)?.adapter?.bondedDevices.orEmpty()
        .map { PairedBluetoothDevice(it.name.orEmpty(), it.address) }
}.getOrDefault(emptyList())

internal fun useCurrentWifiAsTarget(context: Context, status: MutableState<String>, hotspotSsid: MutableState<String>) {
    // A null SSID becomes blank and stops here, before the field is changed.
    val ssid = NetworkUtils.getCurrentWifiSsid(context).orEmpty()
    if (ssid.isBlank()) {
        status.value = "Current Wi-Fi SSID is not available. Allow location access and connect to the HeadUnit Wi-Fi."
        return
    }
    // Only the in-memory field changes; nothing is stored until Save.
    hotspotSsid.value = ssid
    status.value = "Current Wi-Fi selected: $ssid. Tap Save to keep it."
}

/**
 * Shows the networks of the last scan, starting a scan when there are none; a retry always asks
 * for a new scan first.
 */
internal fun refreshWifiNetworks(
    context: Context,
    availableWifiSsids: MutableState<List<String>>,
    showWifiScanDialog: MutableState<Boolean>,
    status: MutableState<String>,
    retry: Boolean,
) {
    // Fetched from the application context rather than the given one.
    val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
    // A local helper, so the same cleaning runs before and after a scan. Reading scanResults may
    // throw, which gives an empty list. Each SSID is trimmed and stripped of surrounding quotes,
    // blanks are dropped, duplicates merged and the rest sorted. For example, ["\"Car\"", "Car", "
    // "] becomes ["Car"].
    fun scannedSsids() = runCatching { wifiManager.scanResults }.getOrNull().orEmpty()
        .map { it.SSID.orEmpty().trim().removeSurrounding("\"") }
        .filter { it.isNotBlank() }
        .distinct()
        .sorted()
    // A retry ignores cached results, so a scan is always requested.
    var ssids = if (retry) emptyList() else scannedSsids()
    if (ssids.isEmpty()) {
        // The result of startScan and any exception are ignored. The results are read right after
        // the request, so they are whatever the system holds at that moment, and Retry reads
        // again.
        runCatching { wifiManager.startScan() }
        ssids = scannedSsids()
    }
    availableWifiSsids.value = ssids
    // The dialog opens even with an empty list, so its Retry button stays reachable.
    showWifiScanDialog.value = true
    // For example, three distinct SSIDs give "Found 3 Wi-Fi networks. Select the HeadUnit SSID."
    status.value = if (ssids.isEmpty()) {
        "No Wi-Fi networks found. Allow location access, turn on Wi-Fi and tap Retry."
    } else {
        "Found ${ssids.size} Wi-Fi networks. Select the HeadUnit SSID."
    }
}

internal fun selectWifiSsid(
    hotspotSsid: MutableState<String>,
    showWifiScanDialog: MutableState<Boolean>,
    status: MutableState<String>,
    ssid: String,
) {
    // Only the field and the dialog change. The password field keeps its old value and nothing is
    // saved.
    hotspotSsid.value = ssid
    showWifiScanDialog.value = false
    status.value = "Selected $ssid. Enter its password and tap Save."
}

internal fun saveSelectedWifi(
    hotspotSsid: MutableState<String>,
    status: MutableState<String>,
    context: Context,
    hotspotPassword: MutableState<String>,
) {
    // Trimmed before storing, so " Car " is saved as "Car"; the password is stored untrimmed.
    val ssid = hotspotSsid.value.trim()
    if (ssid.isBlank()) {
        status.value = "Select the HeadUnit SSID first."
        return
    }
    // The stored host stays; the port is always the HeadUnit's Android Auto port.
    AndroidAutoPreferences.setHotspotConfig(
        context = context,
        ssid = ssid,
        password = hotspotPassword.value,
        host = AndroidAutoPreferences.getHotspotHost(context),
        port = AndroidAutoPreferences.getHotspotPort(context),
    )
    // Reports the trimmed SSID that was actually stored.
    status.value = "Saved HeadUnit Wi-Fi: $ssid"
}
