/*
 * Keeps one Telnet connection for the console and turns each connect, send, read and disconnect
 * into a Result instead of an exception. Every public suspend call runs through report on the IO
 * dispatcher, which wraps returned text as success and any thrown error as failure. sendLine and
 * read need the session set by connect, else they fail with Not connected.
 */
package com.dalvovo.innoadb

import java.io.IOException
import java.net.Socket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The Telnet console's connection: one socket at a time, written and read through
 * [TelnetInstallSession], which answers the server's option negotiation. Every call reports
 * instead of throwing.
 */
internal class TelnetClient {
    data class Result(val success: Boolean, val message: String)

    private var socket: Socket? = null
    private var session: TelnetInstallSession? = null

    suspend fun connect(host: String, port: Int): Result = report {
        // Any earlier connection is closed first, so at most one socket stays open.
        close()
        val newSocket = Socket()
        try {
            newSocket.connect(ScopedSocketAddress.create(host, port), 7000)
        } catch (e: IOException) {
            newSocket.close()
            throw e
        }
        socket = newSocket
        session = TelnetInstallSession(newSocket)
        "Connected to $host:$port"
    }

    suspend fun disconnect(): Result = report {
        close()
        "Disconnected."
    }

    suspend fun sendLine(line: String): Result = report {
        connectedSession().sendLine(line)
        "Sent."
    }

    // Whatever arrives within 1.5 s.
    suspend fun read(): Result = report {
        connectedSession().readWindow(1500) {}.ifEmpty { "(no data)" }
    }

    fun close() {
        runCatching { socket?.close() }
        socket = null
        session = null
    }

    private fun connectedSession() = session ?: error("Not connected.")

    private suspend fun report(block: suspend () -> String): Result = withContext(Dispatchers.IO) {
        // A failure with no message falls back to the exception's class name.
        runCatching { Result(true, block()) }
            .getOrElse { Result(false, "Error: ${it.message ?: it.javaClass.simpleName}") }
    }
}
