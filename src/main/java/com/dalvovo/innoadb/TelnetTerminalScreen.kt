/*
 * Shows a telnet terminal: the user enters a host and port, picks a local network interface,
 * connects through TelnetTerminalClient, sends typed lines and reads the reply text in a scrolling
 * monospace pane. All screen state is held in remembered Compose state and changed by local
 * functions: connect, disconnect and sendCommand do their work in coroutines from the screen's
 * scope. Text from the client comes in through the onOutput callback and is appended to
 * terminalOutput, and each change to it starts an auto-scroll to the bottom. For IPv6 literals
 * without a zone, the selected interface's index is appended as %index before connecting. The
 * client is closed when the screen leaves composition.
 */
package com.dalvovo.innoadb

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Terminal
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

@Composable
fun TelnetTerminalScreen(
    modifier: Modifier = Modifier,
    defaultHost: String = "",
    defaultPort: String = "23"
) {
    // Tied to this composition, so coroutines started by connect and sendCommand are cancelled
    // when the screen is removed.
    val scope = rememberCoroutineScope()
    val terminalScrollState = rememberScrollState()
    // One client instance is kept for the screen's lifetime and reused across reconnects;
    // DisposableEffect closes it on dispose.
    val client = remember { TelnetTerminalClient() }

    // Only a leading "[" and a trailing "]" are removed, so "[fe80::1]" is shown as "fe80::1".
    var host by remember { mutableStateOf(defaultHost.removePrefix("[").removeSuffix("]")) }
    var port by remember { mutableStateOf(defaultPort) }
    // Prefilled with the same text that the Sample button restores.
    var commandInput by remember { mutableStateOf("setprop persist.service.adb.button.visible ON") }
    // The whole transcript is one string that grows with every fragment until Clear empties it.
    var terminalOutput by remember { mutableStateOf("Telnet terminal ready.\n") }
    var isConnected by remember { mutableStateOf(false) }
    var isConnecting by remember { mutableStateOf(false) }
    var connectionStatus by remember { mutableStateOf("Disconnected") }
    // A snapshot read on first composition; it changes only when refreshInterfaces runs.
    var interfaces by remember { mutableStateOf(NetworkInterfaceUtils.listInterfaces()) }
    // Prefers the first interface whose name starts with "wlan", then the first in the list; it
    // stays null when the list is empty.
    var selectedInterface by remember {
        mutableStateOf(
            interfaces.firstOrNull { it.name.startsWith("wlan") } ?: interfaces.firstOrNull()
        )
    }
    var interfaceDropdownExpanded by remember { mutableStateOf(false) }

    // Each concatenation is a state write, so it recomposes the pane and restarts the scroll
    // effect.
    fun append(text: String) {
        terminalOutput += text
    }

    // Keeps the current choice if an interface with the same name still exists; otherwise it falls
    // back as at startup. Example: "wlan0" is selected and the new list is "eth0", "rmnet0", so
    // "eth0" is chosen.
    fun refreshInterfaces() {
        interfaces = NetworkInterfaceUtils.listInterfaces()
        selectedInterface = interfaces.firstOrNull { it.name == selectedInterface?.name }
            ?: interfaces.firstOrNull { it.name.startsWith("wlan") }
            ?: interfaces.firstOrNull()
    }

    // Example: " [fe80::1 ] " is trimmed, loses its brackets and its inner space to become
    // "fe80::1", and with interface index 3 it becomes "fe80::1%3". Any host that contains a colon
    // gets a zone; hostnames and IPv4 addresses pass through unchanged.
    fun cleanHostForConnect(): String {
        var cleanHost = host.trim().removePrefix("[").removeSuffix("]").replace(" ", "")

        // IPv6 address without a zone: append %<index of the selected interface>.
        if (cleanHost.contains(":") && !cleanHost.contains("%") && selectedInterface != null) {
            cleanHost = "$cleanHost%${selectedInterface!!.index}"
        }

        return cleanHost
    }

    // Set before launching so the Connect button is disabled at once; the finally block clears it
    // whether the connect succeeds or fails.
    fun connect() {
        isConnecting = true
        scope.launch {
            try {
                val targetHost = cleanHostForConnect()
                // A blank or non-numeric port falls back to 23; other integers are passed to the
                // client unchecked.
                val targetPort = port.trim().toIntOrNull() ?: 23
                connectionStatus = "Connecting to $targetHost:$targetPort..."
                append("\n[$connectionStatus]\n")

                // Suspends until the client reports success or throws. Both the interface index
                // and its name are passed along. The onClosed callback is how a session end
                // reaches the screen: it resets isConnected so Connect is enabled again.
                client.connect(
                    host = targetHost,
                    port = targetPort,
                    scope = scope,
                    scopeIndex = selectedInterface?.index,
                    scopeName = selectedInterface?.name,
                    onOutput = { fragment -> terminalOutput += fragment },
                    onClosed = { message ->
                        connectionStatus = message
                        isConnected = false
                        append("\n[$message]\n")
                    }
                )

                // Reached only when client.connect returned without throwing.
                isConnected = true
                connectionStatus = "Connected to $targetHost:$targetPort"
                append("\n[$connectionStatus]\n")
            } catch (error: Throwable) {
                isConnected = false
                // Produces text such as "Connect failed: ConnectException: Connection refused", or
                // "unknown error" when the exception has no message.
                connectionStatus = "Connect failed: ${error::class.java.simpleName}: ${error.message ?: "unknown error"}"
                append("\n[$connectionStatus]\n")
            } finally {
                isConnecting = false
            }
        }
    }

    // Resets the state at once rather than waiting for the client's onClosed callback.
    fun disconnect() {
        client.close()
        isConnected = false
        connectionStatus = "Disconnected"
        append("\n[Disconnected]\n")
    }

    fun sendCommand() {
        // Captured before launching, so later edits to the field do not change what is sent.
        val commandToSend = commandInput
        // Empty or whitespace-only input is ignored and not sent.
        if (commandToSend.isBlank()) return
        scope.launch {
            try {
                client.sendLine(commandToSend)
                // The echo and the clearing happen only after sendLine succeeds, so a failed
                // command stays in the field for a retry.
                append("\n$commandToSend\n")
                commandInput = ""
            } catch (error: Throwable) {
                append("\n[Send failed: ${error::class.java.simpleName}: ${error.message ?: "unknown error"}]\n")
            }
        }
    }

    // Keyed on the transcript, so every change cancels any running animation and scrolls to the
    // maxValue read at that moment.
    LaunchedEffect(terminalOutput) {
        terminalScrollState.animateScrollTo(terminalScrollState.maxValue)
    }

    // The Unit key makes this run once, and onDispose releases the client's connection when the
    // screen goes away.
    DisposableEffect(Unit) {
        onDispose { client.close() }
    }

    Column(
        modifier = modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text(
            text = connectionStatus,
            style = MaterialTheme.typography.bodyMedium
        )

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            OutlinedTextField(
                value = host,
                onValueChange = { host = it.removePrefix("[").removeSuffix("]") },
                modifier = Modifier.weight(1f),
                singleLine = true,
                label = { Text(text = "IPv6 host") }
            )
            OutlinedTextField(
                value = port,
                onValueChange = { port = it },
                modifier = Modifier.weight(0.45f),
                singleLine = true,
                label = { Text(text = "Port") }
            )
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            Box(modifier = Modifier.weight(1f)) {
                OutlinedButton(
                    onClick = { interfaceDropdownExpanded = true },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    // Shows the chosen interface's label, or a prompt when no interface is
                    // available.
                    Text(text = selectedInterface?.label ?: "Select interface")
                }

                DropdownMenu(
                    expanded = interfaceDropdownExpanded,
                    onDismissRequest = { interfaceDropdownExpanded = false }
                ) {
                    // Lists the snapshot in interfaces; press Refresh to see adapters added since
                    // it was taken.
                    interfaces.forEach { networkInterface ->
                        DropdownMenuItem(
                            text = { Text(text = networkInterface.label) },
                            onClick = {
                                selectedInterface = networkInterface
                                interfaceDropdownExpanded = false
                            }
                        )
                    }
                }
            }
            OutlinedButton(
                onClick = { refreshInterfaces() },
                modifier = Modifier.weight(0.35f)
            ) {
                Text(text = "Refresh")
            }
        }

        // Previews the zone suffix that cleanHostForConnect will append, with "?" and "none" when
        // no interface is selected.
        Text(
            text = "For fe80:: addresses, the interface is used: %${selectedInterface?.index ?: "?"} (${selectedInterface?.name ?: "none"})",
            style = MaterialTheme.typography.bodySmall
        )

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Connect and Disconnect are mutually enabled by isConnected. This prevents a second
            // connect on the same client while the first one is pending or up.
            Button(
                onClick = { connect() },
                modifier = Modifier.weight(1f),
                enabled = !isConnected && !isConnecting
            ) {
                Text(text = "Connect")
            }
            // Enabled only while connected, so disconnect does not run on an idle client from this
            // button.
            OutlinedButton(
                onClick = { disconnect() },
                modifier = Modifier.weight(1f),
                enabled = isConnected
            ) {
                Text(text = "Disconnect")
            }
        }

        // weight(1f) lets the terminal card take all vertical space left over by the other rows.
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
        ) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(MaterialTheme.colorScheme.surfaceVariant)
                    .padding(12.dp)
                    .verticalScroll(terminalScrollState),
                contentAlignment = Alignment.TopStart
            ) {
                Text(
                    text = terminalOutput,
                    fontFamily = FontFamily.Monospace,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }

        OutlinedTextField(
            value = commandInput,
            onValueChange = { commandInput = it },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            keyboardOptions = KeyboardOptions(
                imeAction = ImeAction.Send
            ),
            keyboardActions = KeyboardActions(
                onSend = { if (isConnected) sendCommand() }
            ),
            label = { Text(text = "Command") },
            trailingIcon = {
                IconButton(onClick = { sendCommand() }, enabled = isConnected) {
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.Send,
                        contentDescription = "Send"
                    )
                }
            }
        )

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            TextButton(
                onClick = { commandInput = "setprop persist.service.adb.button.visible ON" },
                modifier = Modifier.weight(1f)
            ) {
                Icon(
                    imageVector = Icons.Default.Terminal,
                    contentDescription = null
                )
                Spacer(modifier = Modifier.width(4.dp))
                Text(text = "Sample")
            }
            TextButton(
                onClick = { terminalOutput = "" },
                modifier = Modifier.weight(1f)
            ) {
                Text(text = "Clear")
            }
        }
    }
}
