/*
 * Runs shell commands over an already connected Telnet socket and turns the replies into text.
 * Lines go out as UTF-8 ending in CRLF. Incoming bytes are read one at a time, and any IAC
 * sequence met while reading is answered straight away on the same output stream by
 * handleTelnetCommand. readWindow and readUntilMarker lower the socket read timeout so they can
 * poll against a wall-clock deadline, and they restore the old timeout in finally.
 * sendCommandAndWait follows the command with a printf of a unique marker, then reads until that
 * marker shows up.
 */
package com.dalvovo.innoadb

import java.io.InputStream
import java.io.OutputStream
import java.net.Socket
import java.net.SocketTimeoutException

internal class TelnetInstallSession(
    private val socket: Socket
) {
    private val input: InputStream = socket.getInputStream()
    private val output: OutputStream = socket.getOutputStream()

    fun sendLine(line: String) {
        output.write(line.toByteArray(Charsets.UTF_8))
        // Every line ends with CR LF, the Telnet end-of-line pair.
        output.write(byteArrayOf('\r'.code.toByte(), '\n'.code.toByte()))
        output.flush()
    }

    // The marker is printed from octal escapes so the echoed command line itself never contains it.
    suspend fun sendCommandAndWait(
        command: String,
        timeoutMs: Long = 120_000L,
        onProgress: suspend (String) -> Unit
    ): String {
        val marker = "__INNOADB_DONE_${System.currentTimeMillis()}__"
        // The command's stderr is merged into stdout so it lands before the marker. The marker is
        // printed even if the command fails, because it follows `;`.
        sendLine("$command 2>&1; printf '${marker.toOctalPrintfPayload()}\\n'")
        // If the server echoes input, the echoed command line stays in the returned text; only the
        // marker is stripped.
        return readUntilMarker(marker, timeoutMs, onProgress)
            .replace(marker, "")
            .trim()
    }

    private fun String.toOctalPrintfPayload(): String =
        buildString {
            for (ch in this@toOctalPrintfPayload) {
                append('\\')
                // Each character becomes a three-digit octal escape, e.g. '_' (code 95) becomes
                // \137.
                append(ch.code.toString(8).padStart(3, '0'))
            }
        }

    suspend fun readWindow(
        maxMillis: Long,
        onProgress: suspend (String) -> Unit
    ): String {
        val previousTimeout = socket.soTimeout
        // With a 220 ms timeout the loop checks the deadline about every 220 ms, so it can run
        // past maxMillis by roughly that much.
        socket.soTimeout = 220
        val deadline = System.currentTimeMillis() + maxMillis
        val result = StringBuilder()
        var negotiationCount = 0

        try {
            // There is no early exit here: everything that arrives during the window is collected
            // until the deadline or end of stream.
            while (System.currentTimeMillis() < deadline) {
                val value = try {
                    input.read()
                } catch (e: SocketTimeoutException) {
                    continue
                }
                if (value < 0) break
                // The byte becomes a Latin-1 char, so multi-byte UTF-8 output shows up as several
                // separate chars.
                val byte = value and 0xFF
                if (byte == TelnetInstallSession.IAC) {
                    negotiationCount += handleTelnetCommand()
                    continue
                }
                val ch = byte.toChar()
                // Only CR, LF, tab and non-control characters are kept; other control bytes are
                // dropped.
                if (ch == '\r' || ch == '\n' || ch == '\t' || !ch.isISOControl()) {
                    result.append(ch)
                }
            }
        } finally {
            socket.soTimeout = previousTimeout
        }

        if (negotiationCount > 0) {
            onProgress("Telnet negotiation: odgovoreno na $negotiationCount opcija")
        }
        return result.toString().trim()
    }

    suspend fun readUntilMarker(
        marker: String,
        maxMillis: Long,
        onProgress: suspend (String) -> Unit
    ): String {
        val previousTimeout = socket.soTimeout
        socket.soTimeout = 400
        val deadline = System.currentTimeMillis() + maxMillis
        val result = StringBuilder()
        // lastPulse starts at 0, so the first read timeout reports progress at once; after that it
        // reports at most once every 5 s.
        var lastPulse = 0L
        var negotiationCount = 0

        try {
            while (System.currentTimeMillis() < deadline) {
                val value = try {
                    input.read()
                } catch (e: SocketTimeoutException) {
                    val now = System.currentTimeMillis()
                    if (now - lastPulse > 5000) {
                        onProgress("Waiting for the command to finish over Telnet...")
                        lastPulse = now
                    }
                    continue
                }

                if (value < 0) break
                val byte = value and 0xFF
                if (byte == TelnetInstallSession.IAC) {
                    negotiationCount += handleTelnetCommand()
                    continue
                }

                val ch = byte.toChar()
                // A NUL byte is skipped before the marker check.
                if (ch != '\u0000') {
                    if (ch == '\r' || ch == '\n' || ch == '\t' || !ch.isISOControl()) {
                        result.append(ch)
                    }
                    // The marker is checked after each kept character, so reading stops on the
                    // marker's last byte and anything after it stays in the stream for the next
                    // read.
                    if (result.contains(marker)) break
                }
            }
        } finally {
            socket.soTimeout = previousTimeout
        }

        if (negotiationCount > 0) {
            onProgress("Telnet negotiation: odgovoreno na $negotiationCount opcija")
        }
        // If the deadline passes before the marker arrives, the partial output is returned and no
        // error is raised.
        return result.toString().trim()
    }

    /**
     * Blocks until bytes arrive and returns the text of what is there, with Telnet commands
     * answered as the windows above answer them; null at end of stream.
     */
    fun readAvailable(): String? {
        val result = StringBuilder()
        do {
            // The first read blocks under the socket's current timeout, and a timeout here is not
            // caught. Later reads only run while bytes are already buffered.
            val value = input.read()
            // At end of stream the text gathered so far is returned, or null if there is none.
            if (value < 0) return result.takeIf { it.isNotEmpty() }?.toString()
            val ch = value.toChar()
            if (value == TelnetInstallSession.IAC) {
                handleTelnetCommand()
            } else if (ch == '\r' || ch == '\n' || ch == '\t' || !ch.isISOControl()) {
                result.append(ch)
            }
        } while (input.available() > 0)
        return result.toString()
    }

    /**
     * Returns 1 for each answered negotiation. Returns 0 if the stream ends or times out
     * mid-sequence, or if the command is not a negotiation; in that case the command byte is
     * dropped, which includes the second 255 of an escaped IAC IAC.
     */
    private fun handleTelnetCommand(): Int {
        val command = readByteOrNull() ?: return 0
        when (command) {
            TelnetInstallSession.WILL -> {
                // The server may enable echo and suppress-go-ahead on its side; every other offer
                // is refused.
                val option = readByteOrNull() ?: return 0
                sendNegotiation(
                    if (
                        option == TelnetInstallSession.OPT_ECHO ||
                        option == TelnetInstallSession.OPT_SUPPRESS_GO_AHEAD
                    ) {
                        TelnetInstallSession.DO
                    } else {
                        TelnetInstallSession.DONT
                    },
                    option
                )
                return 1
            }
            TelnetInstallSession.DO -> {
                val option = readByteOrNull() ?: return 0
                sendNegotiation(
                    if (option == TelnetInstallSession.OPT_SUPPRESS_GO_AHEAD) {
                        TelnetInstallSession.WILL
                    } else {
                        TelnetInstallSession.WONT
                    },
                    option
                )
                return 1
            }
            TelnetInstallSession.WONT -> {
                val option = readByteOrNull() ?: return 0
                // WONT and DONT are acknowledged with the matching refusal.
                sendNegotiation(TelnetInstallSession.DONT, option)
                return 1
            }
            TelnetInstallSession.DONT -> {
                val option = readByteOrNull() ?: return 0
                sendNegotiation(TelnetInstallSession.WONT, option)
                return 1
            }
            TelnetInstallSession.SB -> {
                // The subnegotiation body is thrown away and gets no reply.
                skipSubNegotiation()
                return 1
            }
            else -> return 0
        }
    }

    private fun skipSubNegotiation() {
        while (true) {
            val value = readByteOrNull() ?: return
            if ((value and 0xFF) != TelnetInstallSession.IAC) continue
            val next = readByteOrNull() ?: return
            // An IAC followed by any byte other than SE does not end the skip.
            if ((next and 0xFF) == TelnetInstallSession.SE) return
        }
    }

    private fun readByteOrNull(): Int? =
        try {
            val value = input.read()
            // A timeout yields null, just like end of stream, and the caller then gives up on the
            // partial sequence.
            if (value < 0) null else (value and 0xFF)
        } catch (e: SocketTimeoutException) {
            null
        }

    private fun sendNegotiation(command: Int, option: Int) {
        output.write(byteArrayOf(
            TelnetInstallSession.IAC.toByte(),
            command.toByte(),
            option.toByte()
        ))
        output.flush()
    }

    private companion object {
        /**
         * These are the standard Telnet command and option codes.
         */
        const val IAC = 255
        const val WONT = 252
        const val DONT = 254
        const val WILL = 251
        const val DO = 253
        const val SB = 250
        const val SE = 240
        const val OPT_ECHO = 1
        const val OPT_SUPPRESS_GO_AHEAD = 3
    }
}
