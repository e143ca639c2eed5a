/*
 * Renders a Compose screen that connects to a host through a TelnetClient, sends command lines,
 * reads replies and shows a running log. All state lives in remembered Compose state inside
 * TelnetScreen. Each button launches a coroutine on the screen's scope that sets busy, calls one
 * client method, logs the result's message and clears busy. The connected and busy flags decide
 * which buttons are enabled, so a connect must succeed before Send or Read can be used.
 * TelnetLogPanel only displays the log, plus a spinner while busy, and the client is closed when
 * the screen leaves composition.
 */
package com.dalvovo.innoadb

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

@Composable
fun TelnetScreen(
    modifier: Modifier = Modifier,
) {
    // remember keeps a single TelnetClient across recompositions, so every button below calls the
    // same client object rather than a new instance built on each recomposition.
    val telnetClient = remember { TelnetClient() }
    val scope = rememberCoroutineScope()
    var host by remember { mutableStateOf("192.168.1.1") }
    var port by remember { mutableStateOf("23") }
    var command by remember { mutableStateOf("setprop persist.service.adb.button.visible ON") }
    var connected by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    var logLines by remember { mutableStateOf(listOf("Telnet client ready.")) }

    // Appends lines to the log, keeping only the most recent 160 entries.
    fun appendLog(vararg lines: String) {
        // With 159 lines already stored and two appended, the list briefly holds 161 and takeLast
        // drops the oldest one, so the log never exceeds 160 entries.
        logLines = (logLines + lines.toList()).takeLast(160)
    }

    // The Unit key makes the effect start once; onDispose runs when TelnetScreen leaves
    // composition, closing the client even if Disconnect was never pressed.
    DisposableEffect(Unit) {
        onDispose { telnetClient.close() }
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(
            text = if (connected) "Status: connected" else "Status: disconnected",
            style = MaterialTheme.typography.bodyMedium,
        )

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            OutlinedTextField(
                value = host,
                onValueChange = { host = it },
                modifier = Modifier.weight(1f),
                label = { Text("Host") },
                placeholder = { Text("Host address") },
                singleLine = true,
            )
            OutlinedTextField(
                value = port,
                onValueChange = { value -> port = value.filter { it.isDigit() } },
                modifier = Modifier.weight(0.45f),
                label = { Text("Port") },
                placeholder = { Text("23") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true,
            )
        }

        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Button(
                onClick = {
                    scope.launch {
                        // Setting busy before the suspending call disables every button while it
                        // runs, which blocks a second concurrent connect.
                        busy = true
                        val targetHost = host.trim()
                        // Because port holds only digits, toIntOrNull yields null only for an
                        // empty or out-of-Int-range string, and those fall back to 23; a value
                        // such as 70000 still parses and is passed on unchanged.
                        val targetPort = port.toIntOrNull() ?: 23
                        appendLog("> connect $targetHost:$targetPort")
                        val result = telnetClient.connect(targetHost, targetPort)
                        // connected mirrors only result.success, so a failed connect leaves
                        // Connect enabled for a retry.
                        connected = result.success
                        appendLog(result.message)
                        busy = false
                    }
                },
                enabled = !busy && !connected,
            ) {
                Text("Connect")
            }
            Button(
                onClick = {
                    scope.launch {
                        busy = true
                        val result = telnetClient.disconnect()
                        // connected is cleared whatever the disconnect result says, so the screen
                        // always returns to the disconnected state.
                        connected = false
                        appendLog("> disconnect", result.message)
                        busy = false
                    }
                },
                enabled = !busy && connected,
            ) {
                Text("Disconnect")
            }
        }

        OutlinedTextField(
            value = command,
            onValueChange = { command = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Command") },
            placeholder = { Text("Shell command") },
            singleLine = false,
            minLines = 3,
        )

        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Button(
                onClick = {
                    scope.launch {
                        // trimEnd drops trailing whitespace and newlines from the multi-line field
                        // but keeps leading spaces.
                        val commandToSend = command.trimEnd()
                        // The blank check runs before busy is set, so an empty command logs
                        // nothing, changes no flag and leaves the field as it is.
                        if (commandToSend.isBlank()) return@launch
                        busy = true
                        appendLog("> $commandToSend")
                        val result = telnetClient.sendLine(commandToSend)
                        appendLog(result.message)
                        // The field is cleared after every send attempt, whether or not it
                        // succeeded.
                        command = ""
                        busy = false
                    }
                },
                enabled = connected && !busy,
            ) {
                Text("Send")
            }
            Button(
                onClick = {
                    scope.launch {
                        busy = true
                        appendLog("> read")
                        // Whatever message the client returns is logged as one entry, even if it
                        // spans several lines.
                        val result = telnetClient.read()
                        appendLog(result.message)
                        busy = false
                    }
                },
                enabled = connected && !busy,
            ) {
                Text("Read")
            }
        }

        // TelnetLogPanel has no layout of its own, so its Text and spinner are placed directly in
        // this Column with its 12dp spacing.
        TelnetLogPanel(
            logLines = logLines,
            busy = busy,
        )
    }
}

@Composable
private fun TelnetLogPanel(
    logLines: List<String>,
    busy: Boolean,
) {
    // The whole log is drawn as a single Text; scrolling comes from the outer Column's
    // verticalScroll.
    Text(text = logLines.joinToString("\n"), style = MaterialTheme.typography.bodySmall)
    if (busy) {
        Box(
            modifier = Modifier.fillMaxWidth(),
            contentAlignment = Alignment.Center,
        ) {
            CircularProgressIndicator()
        }
    }
}
