/*
 * Holds the state of a screen that drives an ADB-over-TCP client and turns user actions into
 * AdbClient calls. Every change replaces the immutable UiState with a copy, so Compose readers
 * always see one whole snapshot. Long actions run in viewModelScope and set isBusy around the
 * client call. Each result is appended to a timestamped log kept inside the same state. The
 * command, app-list and install actions first check isConnected, which only connect() can set to
 * true.
 */
package com.dalvovo.innoadb

import android.app.Application
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val adbClient: AdbClient = TcpAdbClient(application)

    /**
     * Only this class can assign the state, and each assignment is a full copy, so the fields of
     * one state always belong together.
     */
    var uiState by mutableStateOf(UiState())
        private set

    init {
        detectGatewayOnStartupSafely()
    }

    private fun detectGatewayOnStartupSafely() {
        // runCatching turns any exception from the gateway lookup into null, so building the view
        // model never fails on a network lookup; a blank result counts as missing.
        val gateway = runCatching {
            NetworkUtils.getCurrentGatewayIp(getApplication())
        }.getOrNull()

        if (!gateway.isNullOrBlank()) {
            uiState = uiState.copy(host = gateway)
            appendLog("Gateway IP auto-detected: $gateway")
        } else {
            appendLog("Gateway IP auto-detect skipped. Connect to HeadUnit Wi-Fi and press refresh when needed.")
        }
    }

    fun onHostChanged(value: String) {
        uiState = uiState.copy(host = value)
    }

    fun onPortChanged(value: String) {
        uiState = uiState.copy(port = value)
    }

    fun refreshGatewayIp() {
        val gateway = runCatching {
            NetworkUtils.getCurrentGatewayIp(getApplication())
        }.getOrNull()
        if (!gateway.isNullOrBlank()) {
            uiState = uiState.copy(host = gateway)
            appendLog("Gateway IP loaded: $gateway")
        } else {
            appendLog("Gateway IP not found. Make sure the phone is connected to HeadUnit Wi-Fi.")
        }
    }

    fun onCommandChanged(value: String) {
        uiState = uiState.copy(command = value)
    }

    fun onAppSearchChanged(value: String) {
        uiState = uiState.copy(appSearch = value)
    }

    fun onApkSelected(uri: Uri?) {
        // A null uri is stored as null and the name falls back to "selected.apk";
        // installSelectedApk then refuses to install with "No APK selected.".
        val apkName = uri?.lastPathSegment ?: "selected.apk"
        uiState = uiState.copy(selectedApkUri = uri, selectedApkName = apkName)
        appendLog("APK selected: ${uiState.selectedApkName}")
    }

    fun connect() {
        viewModelScope.launch {
            // The port must parse as an Int, so "5555" gives 5555 while "" or "abc" gives null and
            // the method stops before isBusy is set; the range is not checked.
            val port = uiState.port.toIntOrNull()
            if (uiState.host.isBlank() || port == null) {
                appendLog("Invalid host or port.")
                return@launch
            }
            uiState = uiState.copy(isBusy = true)
            appendLog("Connecting to ${uiState.host}:$port ...")
            val result = adbClient.connect(uiState.host, port)
            // isConnected copies the result's success flag, so a failed connect leaves the later
            // actions blocked.
            uiState = uiState.copy(isBusy = false, isConnected = result.success)
            appendLog(result.message)
        }
    }

    fun disconnect() {
        viewModelScope.launch {
            uiState = uiState.copy(isBusy = true)
            val result = adbClient.disconnect()
            // The connection is marked closed whatever the disconnect result says.
            uiState = uiState.copy(isBusy = false, isConnected = false)
            appendLog(result.message)
        }
    }

    fun runCommand() {
        viewModelScope.launch {
            if (!uiState.isConnected) {
                appendLog("Not connected.")
                return@launch
            }
            if (uiState.command.isBlank()) {
                appendLog("Command is empty.")
                return@launch
            }
            uiState = uiState.copy(isBusy = true)
            appendLog("> ${uiState.command}")
            val result = adbClient.shell(uiState.command)
            uiState = uiState.copy(isBusy = false)
            appendLog(result.output)
        }
    }

    fun loadInstalledApps() {
        viewModelScope.launch {
            if (!uiState.isConnected) {
                appendLog("Not connected.")
                return@launch
            }
            uiState = uiState.copy(isBusy = true)
            appendLog("Loading installed apps...")
            val result = adbClient.shell("pm list packages")
            // On failure the output is logged and the previous installedApps list is kept.
            if (!result.success) {
                uiState = uiState.copy(isBusy = false)
                appendLog(result.output)
                return@launch
            }
            // Only lines of the form "package:name" survive, so "package:com.example.app" becomes
            // "com.example.app". The names are sorted by String order.
            val packages = result.output.lineSequence()
                .map { it.trim() }
                .filter { it.startsWith("package:") }
                .map { it.removePrefix("package:") }
                .filter { it.isNotBlank() }
                .sorted()
                .toList()
            uiState = uiState.copy(isBusy = false, installedApps = packages)
            appendLog("Loaded ${packages.size} apps.")
        }
    }

    fun installSelectedApk() {
        viewModelScope.launch {
            if (!uiState.isConnected) {
                appendLog("Not connected.")
                return@launch
            }
            val uri = uiState.selectedApkUri
            if (uri == null) {
                appendLog("No APK selected.")
                return@launch
            }
            uiState = uiState.copy(isBusy = true, installProgress = 0f)
            appendLog("Uploading ${uiState.selectedApkName} ...")
            // These three 120 ms steps set progress to 0.1, 0.2 and 0.3 before the push starts;
            // they follow a timer, not the upload.
            repeat(3) {
                delay(120)
                uiState = uiState.copy(installProgress = (it + 1) / 10f)
            }
            val pushResult = adbClient.pushApk(uri, uiState.selectedApkName)
            appendLog(pushResult.message)
            // A failed push resets progress to 0 and ends the method, so installRemoteApk is never
            // called.
            if (!pushResult.success) {
                uiState = uiState.copy(isBusy = false, installProgress = 0f)
                return@launch
            }

            uiState = uiState.copy(installProgress = 0.6f)

            // The install works on the device path that the push reported, not on the local uri.
            val installResult = adbClient.installRemoteApk(pushResult.remotePath)
            // Progress ends at 1 on success and goes back to 0 on failure.
            uiState = uiState.copy(isBusy = false, installProgress = if (installResult.success) 1f else 0f)
            appendLog(installResult.message)
        }
    }

    fun clearLog() {
        uiState = uiState.copy(logLines = emptyList())
    }

    private fun appendLog(message: String) {
        // Times use the device's local clock in HH:mm:ss form. The log list grows with every call
        // until clearLog empties it.
        val timestamp = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date())
        uiState = uiState.copy(logLines = uiState.logLines + "[$timestamp] $message")
    }
}
