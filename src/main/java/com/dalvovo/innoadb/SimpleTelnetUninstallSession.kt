/*
 * Runs shell commands over a raw Telnet socket and collects their text output. Incoming bytes pass
 * through one of two read loops, which both hand IAC sequences to the negotiation handler and keep
 * printable characters. readWindow reads for a fixed time. sendCommandAndWait appends an echo of a
 * unique marker to the command and reads until that marker comes back. Both loops change the
 * shared socket's read timeout and restore it afterwards, so calls should not overlap on one
 * session.
 */
package com.dalvovo.innoadb

import java.io.InputStream
import java.io.OutputStream
import java.net.Socket
import java.net.SocketTimeoutException

internal class SimpleTelnetUninstallSession(private val socket: Socket) {
    private val input: InputStream = socket.getInputStream()
    private val output: OutputStream = socket.getOutputStream()

    /**
     * Byte values of Telnet commands and the two option codes the session is willing to accept.
     */
    private companion object {
        const val SE = 240
        const val SB = 250
        const val WILL = 251
        const val WONT = 252
        const val DO = 253
        const val DONT = 254
        const val IAC = 255
        const val OPT_ECHO = 1
        const val OPT_SUPPRESS_GO_AHEAD = 3
    }

    /**
     * The line ends with CR LF, and the flush pushes it to the remote side at once.
     */
    fun sendLine(line: String) {
        output.write(line.toByteArray(Charsets.UTF_8))
        output.write(byteArrayOf(13, 10))
        output.flush()
    }

    suspend fun sendCommandAndWait(command: String, timeoutMs: Long, onProgress: suspend (String) -> Unit): String {
        // The current time in milliseconds keeps the marker different from earlier calls. For
        // example, "ls" becomes "ls; echo __INNOADB_UNINSTALL_DONE_1700__".
        val marker = "__INNOADB_UNINSTALL_DONE_${System.currentTimeMillis()}__"
        sendLine("$command; echo $marker")
        // Every copy of the marker is removed from the output and surrounding whitespace is
        // trimmed.
        return readUntilMarker(marker, timeoutMs, onProgress).replace(marker, "").trim()
    }

    suspend fun readWindow(maxMillis: Long, onProgress: suspend (String) -> Unit): String {
        val previousTimeout = socket.soTimeout
        // The short timeout wakes the loop often enough to check the deadline; finally puts the
        // caller's timeout back.
        socket.soTimeout = 220
        val deadline = System.currentTimeMillis() + maxMillis
        val textOut = StringBuilder()
        var negotiations = 0

        try {
            while (System.currentTimeMillis() < deadline) {
                val value = try {
                    input.read()
                } catch (_timeout: SocketTimeoutException) {
                    continue
                }
                // A value of -1 means the peer closed the stream.
                if (value < 0) break
                when (value) {
                    IAC -> negotiations += handleTelnetCommand()
                    0 -> Unit
                    else -> {
                        val ch = value.toChar()
                        // Each byte becomes one char, so a multi-byte UTF-8 character turns into
                        // several separate characters.
                        if (ch == '\r' || ch == '\n' || ch == '\t' || !Character.isISOControl(ch)) {
                            textOut.append(ch)
                        }
                    }
                }
            }
        } finally {
            socket.soTimeout = previousTimeout
        }

        // The negotiation count is reported once, after reading ends.
        if (negotiations > 0) onProgress("Telnet negotiation: odgovoreno na $negotiations opcija")
        return textOut.toString().trim()
    }

    private suspend fun readUntilMarker(marker: String, timeoutMs: Long, onProgress: suspend (String) -> Unit): String {
        val previousTimeout = socket.soTimeout
        socket.soTimeout = 400
        val deadline = System.currentTimeMillis() + timeoutMs
        val textOut = StringBuilder()
        // Starting at zero makes the first read timeout send a progress message at once.
        var lastHeartbeat = 0L
        var negotiations = 0
        try {
            while (System.currentTimeMillis() < deadline) {
                val value = try {
                    input.read()
                } catch (_timeout: SocketTimeoutException) {
                    // Report progress at most every 5 seconds while no data arrives
                    val now = System.currentTimeMillis()
                    if (now - lastHeartbeat > 5000) {
                        onProgress("Waiting for the command to finish...")
                        lastHeartbeat = now
                    }
                    continue
                }
                if (value < 0) break
                when (value) {
                    IAC -> negotiations += handleTelnetCommand()
                    0 -> Unit
                    else -> {
                        val ch = value.toChar()
                        if (ch == '\r' || ch == '\n' || ch == '\t' || !Character.isISOControl(ch)) textOut.append(ch)
                        // Reading stops as soon as the marker appears outside the echoed command
                        // line, so bytes sent after it stay unread on the stream.
                        if (textOut.toString().replace("echo $marker", "").contains(marker)) break
                    }
                }
            }
        } finally {
            socket.soTimeout = previousTimeout
        }
        if (negotiations > 0) onProgress("Telnet negotiation: odgovoreno na $negotiations opcija")
        return textOut.toString().trim()
    }

    /**
     * Returns 1 when a sequence was answered or skipped. Returns 0 if the stream ended, a read
     * timed out, or the command byte is not one handled here.
     */
    private fun handleTelnetCommand(): Int {
        val command = readByteOrNull() ?: return 0
        when (command) {
            WILL -> {
                val option = readByteOrNull() ?: return 0
                // Only echo and suppress-go-ahead are accepted. For example, IAC WILL 1 gets the
                // reply IAC DO 1, while IAC WILL 24 gets IAC DONT 24.
                sendNegotiation(if (option == OPT_ECHO || option == OPT_SUPPRESS_GO_AHEAD) DO else DONT, option)
                return 1
            }
            WONT -> {
                val option = readByteOrNull() ?: return 0
                sendNegotiation(DONT, option)
                return 1
            }
            DO -> {
                val option = readByteOrNull() ?: return 0
                // The session offers only suppress-go-ahead itself and refuses every other option
                // the peer asks for.
                sendNegotiation(if (option == OPT_SUPPRESS_GO_AHEAD) WILL else WONT, option)
                return 1
            }
            DONT -> {
                val option = readByteOrNull() ?: return 0
                sendNegotiation(WONT, option)
                return 1
            }
            SB -> {
                skipSubNegotiation()
                return 1
            }
            else -> return 0
        }
    }

    /**
     * Bytes are dropped until IAC SE. An IAC followed by any other byte continues the scan, and
     * end of stream or a timeout stops it.
     */
    private fun skipSubNegotiation() {
        while (true) {
            val value = readByteOrNull() ?: return
            if (value == IAC) {
                val next = readByteOrNull()
                if (next == SE || next == null) return
            }
        }
    }

    /**
     * A timeout gives null, just like end of stream. It uses whichever soTimeout the calling loop
     * has set.
     */
    private fun readByteOrNull(): Int? = try {
        val value = input.read()
        if (value >= 0) value else null
    } catch (_timeout: SocketTimeoutException) {
        null
    }

    private fun sendNegotiation(response: Int, option: Int) {
        output.write(byteArrayOf(IAC.toByte(), response.toByte(), option.toByte()))
        output.flush()
    }
}
