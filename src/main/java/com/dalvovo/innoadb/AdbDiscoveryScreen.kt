/*
 * Shows a screen that runs one device scan at a time through an AdbMdnsDiscovery and renders each
 * device it emits as a card. Both scan buttons clear the list, cancel any running job and launch a
 * new coroutine whose Job is stored in scanJob. The Stop button and the dispose effect cancel that
 * same job. Emitted devices pass through addOrUpdate, so a repeated endpoint updates its card
 * instead of adding a second one, and tapping a card passes its host and port to onUseDevice.
 */
package com.dalvovo.innoadb

import android.os.Build
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.coroutines.cancellation.CancellationException

@Composable
fun AdbDiscoveryScreen(
    onUseDevice: (String, Int) -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // remember keeps one discovery instance across recompositions, so every scan started from this
    // screen uses the same object; a new one is built only if the screen leaves and re-enters
    // composition.
    val discovery = remember { AdbMdnsDiscovery(context) }

    // A snapshot state list makes clear, add and index replacement recompose the LazyColumn below
    // without any extra state.
    val devices = remember { mutableStateListOf<AdbMdnsDevice>() }
    val status = remember { mutableStateOf("Press Scan to search for Wireless ADB devices.") }

    // keep a job so we can stop discovery
    val scanJob = remember { mutableStateOf<Job?>(null) }

    // Keyed on Unit, this effect is set up once, and when the screen leaves composition it cancels
    // whichever scan is still stored.
    DisposableEffect(Unit) {
        onDispose {
            scanJob.value?.cancel()
            scanJob.value = null
        }
    }

    Column(Modifier.fillMaxSize().padding(16.dp)) {
        Text(status.value, style = MaterialTheme.typography.bodyMedium)

        Spacer(Modifier.height(12.dp))

        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // The old job is cancelled before the new one is assigned, so the previous collection
            // is told to stop before its reference is overwritten and can no longer be reached.
            Button(
                onClick = {
                    devices.clear()
                    scanJob.value?.cancel()
                    status.value = "Searching for ADB connect service..."

                    scanJob.value = scope.launch {
                        try {
                            discovery.discoverAdbConnectDevices().collect { device ->
                                addOrUpdate(devices, device)
                            }
                        } catch (t: Throwable) {
                            // Stopping, restarting or leaving the screen ends collect with a
                            // CancellationException; filtering it keeps whatever status text the
                            // stopping action set instead of reporting an error.
                            if (t !is CancellationException) {
                                status.value = "Discovery error: ${t.message}"
                            }
                        }
                    }
                },
                modifier = Modifier.weight(1f)
            ) { Text("Scan CONNECT") }

            // Works the same way as the connect button but collects from
            // discoverAdbPairingDevices; because both buttons share devices and scanJob, starting
            // one scan cancels the other.
            OutlinedButton(
                onClick = {
                    devices.clear()
                    scanJob.value?.cancel()
                    status.value = "Searching for ADB pairing service..."

                    scanJob.value = scope.launch {
                        try {
                            discovery.discoverAdbPairingDevices().collect { device ->
                                addOrUpdate(devices, device)
                            }
                        } catch (t: Throwable) {
                            if (t !is CancellationException) {
                                status.value = "Discovery error: ${t.message}"
                            }
                        }
                    }
                },
                modifier = Modifier.weight(1f)
            ) { Text("Scan PAIRING") }
        }

        Spacer(Modifier.height(8.dp))

        // Clearing scanJob after cancelling means a later dispose finds nothing left to cancel.
        OutlinedButton(
            onClick = {
                scanJob.value?.cancel()
                scanJob.value = null
                status.value = "Scan zaustavljen."
            },
            modifier = Modifier.fillMaxWidth()
        ) { Text("Stop Scan") }

        Spacer(Modifier.height(12.dp))

        LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            item { PermissionHint() }

            // No key is given, so each card is tied to its list position, and an in-place
            // replacement from addOrUpdate refreshes the existing card.
            items(devices) { device ->
                Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(12.dp)) {
                        Text(device.serviceName, fontWeight = FontWeight.SemiBold)
                        Text("${device.host}:${device.port}", style = MaterialTheme.typography.bodySmall)

                        Spacer(Modifier.height(10.dp))

                        // Both branches call onUseDevice with the same two arguments, so only the
                        // label shows which kind of endpoint was chosen; the callback itself gets
                        // no flag.
                        if (device.isPairing) {
                            Text("Pairing endpoint – otvori ekran za pairing", style = MaterialTheme.typography.bodySmall)
                            Spacer(Modifier.height(6.dp))
                            Button(
                                onClick = { onUseDevice(device.host, device.port) },
                                modifier = Modifier.fillMaxWidth()
                            ) { Text("Use for Pairing") }
                        } else {
                            Button(
                                onClick = { onUseDevice(device.host, device.port) },
                                modifier = Modifier.fillMaxWidth()
                            ) { Text("Connect & Open Terminal") }
                        }
                    }
                }
            }
        }
    }
}

// replaces an entry with the same host, port and service type, otherwise appends
private fun addOrUpdate(list: MutableList<AdbMdnsDevice>, dev: AdbMdnsDevice) {
    val idx = list.indexOfFirst { it.host == dev.host && it.port == dev.port && it.isPairing == dev.isPairing }
    if (idx >= 0) list[idx] = dev else list.add(dev)
}

@Composable
private fun PermissionHint() {
    // The text is chosen at runtime from the device API level: 33 and above gets the first
    // message, older versions the second.
    Text(
        if (Build.VERSION.SDK_INT >= 33)
            "Napomena: za Android 13+ treba NEARBY_WIFI_DEVICES permission. Za mDNS treba multicast."
        else
            "Note: mDNS requires multicast and devices must be on the same network.",
        style = MaterialTheme.typography.bodySmall
    )
}
