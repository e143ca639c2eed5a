/*
 * Renders one column of controls bound to viewModel.uiState. Text fields send edits back through
 * change callbacks, and buttons start view-model operations. Status, the picked APK name, install
 * progress, the app list and the log lines are read from that same state on each recomposition.
 * The callback wrappers are remembered per view model, or per picker, so recomposition reuses the
 * same instances. The isBusy flag gates every button, but the text fields stay editable while an
 * operation runs.
 */
package com.dalvovo.innoadb

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

/**
 * The ADB screen (SETTINGS tab): host and port, connect, shell command, APK install, installed
 * apps and the log. Every action goes through the view model's *Ref wrappers; the picked APK
 * reaches the view model through ApkPickerCallback, registered by MainActivity.
 */
@Composable
internal fun AdbSettingsScreen(
    viewModel: MainViewModel,
    apkPicker: ManagedActivityResultLauncher<String, Uri?>
) {
    // Read once per composition, and every widget below uses this one snapshot of the state.
    val uiState = viewModel.uiState
    // Keyed on viewModel. A new view model gets new wrappers; otherwise the same objects are
    // passed to the fields and buttons on every recomposition.
    val onHostChanged = remember(viewModel) { OnHostChangedRef(viewModel) }
    val onPortChanged = remember(viewModel) { OnPortChangedRef(viewModel) }
    val refreshGatewayIp = remember(viewModel) { RefreshGatewayIpRef(viewModel) }
    val connect = remember(viewModel) { ConnectRef(viewModel) }
    val disconnect = remember(viewModel) { DisconnectRef(viewModel) }
    val onCommandChanged = remember(viewModel) { OnCommandChangedRef(viewModel) }
    val runCommand = remember(viewModel) { RunCommandRef(viewModel) }
    // Keyed on the launcher, since this action only wraps the picker. The picked file does not
    // come back through this screen.
    val launchApkPicker = remember(apkPicker) { LaunchApkPickerAction(apkPicker) }
    val installSelectedApk = remember(viewModel) { InstallSelectedApkRef(viewModel) }
    val loadInstalledApps = remember(viewModel) { LoadInstalledAppsRef(viewModel) }
    val onAppSearchChanged = remember(viewModel) { OnAppSearchChangedRef(viewModel) }
    val clearLog = remember(viewModel) { ClearLogRef(viewModel) }
    // Every button is off while an operation runs, so no two ADB calls overlap.
    val enabled = !uiState.isBusy

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text(
            if (uiState.isConnected) "Status: connected" else "Status: disconnected",
            style = MaterialTheme.typography.bodyMedium
        )

        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            OutlinedTextField(
                value = uiState.host,
                onValueChange = onHostChanged,
                modifier = Modifier.weight(1f),
                label = { Text("Host") },
                singleLine = true
            )
            // The port is kept as text. The number keyboard does not restrict input, so the string
            // can be empty or non-numeric when it reaches the view model.
            OutlinedTextField(
                value = uiState.port,
                onValueChange = onPortChanged,
                modifier = Modifier.weight(0.45f),
                label = { Text("Port") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true
            )
        }

        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = refreshGatewayIp, enabled = enabled) { Text("Refresh gateway") }
            Button(onClick = connect, enabled = enabled) { Text("Connect") }
            Button(onClick = disconnect, enabled = enabled) { Text("Disconnect") }
        }

        // The command field has no singleLine, so it accepts multi-line input. Only the Run button
        // is disabled while busy.
        OutlinedTextField(
            value = uiState.command,
            onValueChange = onCommandChanged,
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Command") }
        )
        Button(onClick = runCommand, enabled = enabled) { Text("Run") }

        Text(uiState.selectedApkName, fontWeight = FontWeight.SemiBold)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = launchApkPicker, enabled = enabled) { Text("Pick APK") }
            Button(onClick = installSelectedApk, enabled = enabled) { Text("Install APK") }
        }
        // The progress lambda is read when the bar draws, so progress changes redraw the bar
        // without recomposing the column. The bar stays visible even when nothing is installing.
        LinearProgressIndicator(progress = { uiState.installProgress }, modifier = Modifier.fillMaxWidth())

        Button(onClick = loadInstalledApps, enabled = enabled) { Text("Load installed apps") }
        // The filter below runs over the whole list on every recomposition. An empty search
        // matches every package, because contains("") is true.
        OutlinedTextField(
            value = uiState.appSearch,
            onValueChange = onAppSearchChanged,
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Search apps") },
            singleLine = true
        )
        // The search is a case-insensitive substring match on the package name.
        uiState.installedApps
            .filter { it.contains(uiState.appSearch, ignoreCase = true) }
            .forEach { Text(it, style = MaterialTheme.typography.bodySmall) }

        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("Log", fontWeight = FontWeight.SemiBold)
            // Clearing the log is also blocked while an operation runs.
            OutlinedButton(onClick = clearLog, enabled = enabled) { Text("Clear log") }
        }
        // Log lines are plain Texts inside the scrolling Column, not a lazy list, so every line is
        // composed at once.
        uiState.logLines.forEach { Text(it, style = MaterialTheme.typography.bodySmall) }
    }
}
