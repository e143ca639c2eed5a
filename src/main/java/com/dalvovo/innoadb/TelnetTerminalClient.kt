/*
 * Opens a Telnet socket for the terminal, then reads it on a background coroutine until the stream
 * ends or fails, posting text and the closing message on the main dispatcher. connect, sendLine
 * and close share the socket and session fields. close clears socket before closing it, which is
 * how the reader tells a local close from a remote one.
 */
package com.dalvovo.innoadb

import java.io.IOException
import java.net.Socket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The Telnet terminal's connection. Output is streamed to onOutput as it arrives (Telnet commands
 * answered by [TelnetInstallSession]); onClosed tells when the host or the network ends it, not
 * when [close] does.
 */
internal class TelnetTerminalClient {
    /**
     * Volatile because the reader coroutine compares it on an IO thread while close may run on
     * another.
     */
    @Volatile private var socket: Socket? = null
    private var session: TelnetInstallSession? = null

    suspend fun connect(
        host: String,
        port: Int,
        scope: CoroutineScope,
        scopeIndex: Int?,
        scopeName: String?,
        onOutput: (String) -> Unit,
        onClosed: (String) -> Unit,
    ) {
        close()
        val newSocket = Socket()
        val newSession = withContext(Dispatchers.IO) {
            try {
                // Lines are sent without Nagle delay, and a connect that fails or takes over 7000
                // ms closes the new socket and rethrows.
                newSocket.tcpNoDelay = true
                newSocket.connect(ScopedSocketAddress.create(host, port, scopeIndex, scopeName), 7000)
            } catch (e: IOException) {
                newSocket.close()
                throw e
            }
            TelnetInstallSession(newSocket)
        }
        socket = newSocket
        session = newSession
        scope.launch(Dispatchers.IO) {
            val message = try {
                while (true) {
                    val text = newSession.readAvailable() ?: break
                    if (text.isNotEmpty()) withContext(Dispatchers.Main) { onOutput(text) }
                }
                "Connection closed by host"
            } catch (e: IOException) {
                "Connection closed: ${e.message ?: e.javaClass.simpleName}"
            }
            // Only the connection that is still current reports its end; after close or a newer
            // connect, socket no longer matches newSocket.
            if (socket === newSocket) withContext(Dispatchers.Main) { onClosed(message) }
        }
    }

    suspend fun sendLine(line: String) = withContext(Dispatchers.IO) {
        (session ?: error("Not connected")).sendLine(line)
    }

    fun close() {
        val current = socket
        socket = null
        session = null
        runCatching { current?.close() }
    }
}
