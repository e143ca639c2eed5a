/*
 * Renders the DEBUGGING tab and runs every HeadUnit action in coroutines of a scope bound to the
 * composition, keeping all screen state in remembered holders. The holders are shared:
 * detectedHost is filled once by a detection run when the tab opens, and after that each command
 * result writes back the host it actually used, so later actions go straight to that host instead
 * of searching again. Every command, including the terminal, goes through runOnHeadUnit. Failures
 * become plain text through failure, and the outcome reaches the status line and log through
 * onProgress or the result helpers.
 */
package com.dalvovo.innoadb

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The DEBUGGING tab: the HeadUnit found when the tab opens, its applications (load, open, stop),
 * an APK from the file manager installed over Telnet, the vehicle VIN and a command terminal.
 * Progress goes to the status line and the log.
 */
@Composable
internal fun HeadUnitDebuggingContent(onOpenTab: (MainTab) -> Unit) {
    val context = LocalContext.current
    // Jobs launched here are cancelled when the tab leaves composition, so a running command ends
    // together with the screen.
    val scope = rememberCoroutineScope()
    val detectedHost = remember { DetectedHeadUnitHostInitializer() }
    val status = remember { DebugStatusInitializer() }
    val logText = remember { LogTextState() }
    val loadButtonText = remember { LoadButtonTextInitializer() }
    val selectedPackage = remember { SelectedPackageNameInitializer() }
    val installButtonText = remember { InstallButtonTextInitializer() }
    val vinButtonText = remember { VinButtonTextInitializer() }
    val terminalVisible = remember { TerminalVisibleInitializer() }
    val terminalOutput = remember { TerminalOutputInitializer() }
    val terminalCommand = remember { TerminalCommandInitializer() }
    val terminalButtonText = remember { TerminalButtonTextInitializer() }
    var packages by remember { mutableStateOf(emptyList<String>()) }
    // Built once around the status and log holders and handed to every HeadUnit action as its
    // progress callback.
    val onProgress = remember { DebugProgressHandler(status, logText) }

    // Gives the exception message, or the simple class name when there is none, so an exception
    // without a message shows as, for example, "IllegalStateException".
    fun failure(error: Throwable) = error.message ?: error.javaClass.simpleName

    // Runs the finder on the IO dispatcher and passes it the withContext scope. A found HeadUnit
    // stores its scopedHost as the detected host. A null result returns null and leaves the
    // earlier host in place.
    suspend fun detectHeadUnit(): String? =
        withContext(Dispatchers.IO) { HeadUnitFinderBlock(context, scope, status, logText)(this) }
            ?.scopedHost?.also { detectedHost.value = it }

    // With a detected host the command goes straight to it; otherwise the Apps installation
    // discovery (Wi-Fi gate, search) finds the HeadUnit first.
    suspend fun runOnHeadUnit(command: String, actionLabel: String): String {
        // A blank host means no detection has succeeded yet. In that case discovery is left to the
        // install flow.
        val result = if (detectedHost.value.isBlank()) {
            HeadUnitDebugActions.runCommandUsingAppsInstallFlow(context, command, actionLabel, onProgress)
        } else {
            HeadUnitDebugActions.runManualCommandUsingAppsTelnet(context, detectedHost.value, command, actionLabel, 70_000L, onProgress)
        }
        // Stores the host the command really used, so a discovery run fills the host for later
        // actions and for the address line.
        detectedHost.value = result.headUnitHost
        return result.output
    }

    // Never throws. Blank output is reported as "done", so the result reads like "open
    // com.example.app: done". An exception becomes its failure text, without the action label.
    suspend fun runReport(command: String, actionLabel: String): String =
        runCatching { "$actionLabel: " + runOnHeadUnit(command, actionLabel).ifBlank { "done" } }.getOrElse(::failure)

    // The picker result is null when the user backs out, and then nothing is started.
    val apkPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch {
            installButtonText.value = "Installing APK..."
            val message = runCatching {
                // Uses the known host, or detects one now. If nothing is found, error() throws,
                // and getOrElse turns that into the text "HeadUnit not found.".
                val host = detectedHost.value.ifBlank { detectHeadUnit() ?: error("HeadUnit not found.") }
                TelnetApkInstaller(context).install(host, uri, SimpleApkHttpServer.displayName(context, uri), onProgress)
                "APK installed on the HeadUnit."
            }.getOrElse(::failure)
            installSelectedApkResult(message, status)
            // The button label is reset after both success and failure, because getOrElse has
            // already caught any error.
            installButtonText.value = "Install APK from file manager"
        }
    }

    // Runs once each time the tab enters composition. A detection failure is reported as progress
    // text instead of escaping the effect.
    LaunchedEffect(Unit) { runCatching { detectHeadUnit() }.onFailure { onProgress(failure(it)) } }

    Column(
        modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Shows the host string, which stays blank until a detection or a command has set it.
        Text(text = stringResource(R.string.detected_ip_address, detectedHost.value))
        Text(text = status.value, style = MaterialTheme.typography.bodyMedium)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = { onOpenTab(MainTab.SETTINGS) }) { Text(text = stringResource(R.string.settings)) }
            OutlinedButton(onClick = { onOpenTab(MainTab.DISCOVERY) }) { Text(text = stringResource(R.string.discovery)) }
        }
        Button(onClick = {
            scope.launch {
                vinButtonText.value = "Checking VIN..."
                val message = runCatching {
                    // The VIN read always goes through the install flow's own discovery, but the
                    // host it found still updates the shared detected host.
                    val result = HeadUnitDebugActions.readVehicleVinUsingAppsInstallFlow(context, onProgress)
                    detectedHost.value = result.headUnitHost
                    result.vin?.let { "VIN: $it" } ?: "No VIN in the HeadUnit output."
                }.getOrElse(::failure)
                onProgress(message)
                vinButtonText.value = "Check VIN"
            }
        }) { Text(text = vinButtonText.value) }
        Button(onClick = {
            scope.launch {
                loadButtonText.value = "Loading applications..."
                val message = runCatching {
                    // Keeps only the lines starting with "package:", strips that prefix and sorts
                    // them, so "package:com.a.b" becomes "com.a.b". On failure the assignment
                    // never runs and the previous list stays.
                    packages = runOnHeadUnit("pm list packages", "load applications").lines()
                        .map { it.trim() }
                        .filter { it.startsWith("package:") }
                        .map { it.removePrefix("package:") }
                        .sorted()
                    "Loaded ${packages.size} applications."
                }.getOrElse(::failure)
                loadApplicationsResult(message, status)
                loadButtonText.value = "Load applications"
            }
        }) { Text(text = loadButtonText.value) }
        // Each row is selectable as a whole. The RadioButton has no click handler, so taps reach
        // the row's selectable modifier.
        packages.forEach { packageName ->
            Row(
                modifier = Modifier.fillMaxWidth().selectable(
                    selected = packageName == selectedPackage.value,
                    onClick = { selectedPackage.value = packageName },
                ),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                RadioButton(selected = packageName == selectedPackage.value, onClick = null)
                Text(text = packageName)
            }
        }
        // Open and Stop appear only after a package has been chosen, and they act on that package
        // name.
        selectedPackage.value?.let { packageName ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = {
                    scope.launch {
                        openApplicationResult(runReport(HeadUnitDebugActions.openPackageCommand(packageName), "open $packageName"), status)
                    }
                }) { Text(text = "Open") }
                OutlinedButton(onClick = {
                    scope.launch {
                        stopApplicationResult(runReport(HeadUnitDebugActions.stopPackageCommand(packageName), "stop $packageName"), status)
                    }
                }) { Text(text = "Stop") }
            }
        }
        // The MIME type limits the file picker to APK files.
        Button(onClick = { apkPicker.launch("application/vnd.android.package-archive") }) {
            Text(text = installButtonText.value)
        }
        // Flips the terminal's visibility and strips the zone suffix from the host, so
        // "fe80::1%wlan0" becomes "fe80::1". The Telnet reachability test runs on IO only when the
        // terminal opens; closing it just hides it.
        Button(onClick = {
            terminalVisible.value = !terminalVisible.value
            terminalButtonText.value = if (terminalVisible.value) "Close terminal" else "Terminal"
            val host = detectedHost.value.substringBefore("%")
            if (terminalVisible.value) scope.launch(Dispatchers.IO) {
                // A blank host skips the connection test because of the short-circuit, and the tab
                // reports Telnet as not reachable.
                val open = host.isNotBlank() && testHeadUnitTelnetConnection(host)
                connectTerminalResult(if (open) "Connected to $host:23" else "HeadUnit Telnet is not reachable.", terminalOutput)
            }
        }) { Text(text = terminalButtonText.value) }
        if (terminalVisible.value) {
            Text(text = terminalOutput.value, fontFamily = FontFamily.Monospace)
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    value = terminalCommand.value,
                    onValueChange = { terminalCommand.value = it },
                    modifier = Modifier.weight(1f),
                    singleLine = true,
                    label = { Text(text = "Command") },
                )
                // The command is trimmed and the field cleared before sending, and blank input is
                // ignored. The output shows an echo line "$ command" first, then the command
                // output or its failure text. Commands go through runOnHeadUnit, not through the
                // connection that was tested.
                Button(onClick = {
                    val command = terminalCommand.value.trim()
                    terminalCommand.value = ""
                    if (command.isNotBlank()) scope.launch {
                        sendTerminalCommandResult("$ $command", terminalOutput)
                        sendTerminalCommandResult(runCatching { runOnHeadUnit(command, "run terminal command") }.getOrElse(::failure), terminalOutput)
                    }
                }) { Text(text = "Send") }
            }
        }
        Text(text = logText.value, style = MaterialTheme.typography.bodySmall)
    }
}
