/*
 * Wraps one connected socket and speaks just enough Telnet to read command output. sendLine writes
 * a command ending in CR LF. negotiateAndReadWindow reads for a fixed time window and answers each
 * IAC command through handleTelnetCommand as it arrives. The socket read timeout is lowered only
 * for that window and restored afterwards. The first 96 received bytes of each window are reported
 * as hex through the progress callback.
 */
package com.dalvovo.innoadb

import java.net.Socket
import java.net.SocketTimeoutException

/**
 * Manual Telnet session over a raw socket.
 *
 * Parses IAC sequences, answers option negotiation, and only returns
 * printable text as ADB output.
 */
private class BulletproofTelnetSession(
    private val socket: Socket
) {
    private val input = socket.inputStream
    private val output = socket.outputStream

    suspend fun sendLine(line: String) {
        output.write(line.toByteArray(Charsets.UTF_8))
        output.write(byteArrayOf(CR, LF))
        output.flush()
    }

    fun flush() {
        output.flush()
    }

    /**
     * Reads until maxMillis has passed or the peer closes, not until a prompt appears, so a live
     * connection always costs the whole window. Example: with maxMillis 2000 and a silent peer,
     * the loop runs through about eleven 180 ms read timeouts before returning.
     */
    suspend fun negotiateAndReadWindow(
        maxMillis: Long,
        label: String,
        onProgress: suspend (String) -> Unit
    ): String {
        val previousTimeout = socket.soTimeout
        // A short timeout lets each blocking read return often enough for the deadline to be
        // checked; the finally block restores the old value even if a read throws.
        socket.soTimeout = 180
        val deadline = System.currentTimeMillis() + maxMillis
        val text = StringBuilder()
        val rawHex = ArrayList<String>(96)
        var negotiationCount = 0

        try {
            while (System.currentTimeMillis() < deadline) {
                val value = try {
                    input.read()
                } catch (e: SocketTimeoutException) {
                    continue
                }
                if (value < 0) break
                // Only the first 96 bytes are kept for the hex log; later bytes are still parsed
                // normally.
                if (rawHex.size < 96) rawHex.add(value.toHexByte())
                when (value) {
                    IAC -> negotiationCount += handleTelnetCommand(rawHex)
                    else -> {
                        // Each byte becomes one char with the same code, so a multibyte UTF-8
                        // character shows up as several separate characters.
                        val ch = value.toChar()
                        // CR, LF, tab and non-control characters are kept; other control bytes
                        // such as NUL or escape are dropped.
                        if (
                            ch == '\r' ||
                            ch == '\n' ||
                            ch == '\t' ||
                            !Character.isISOControl(ch)
                        ) {
                            text.append(ch)
                        }
                    }
                }
            }
        } finally {
            socket.soTimeout = previousTimeout
        }

        if (rawHex.isNotEmpty()) {
            onProgress("Telnet raw bytes [$label]: ${rawHex.joinToString(" ")}")
        }
        if (negotiationCount > 0) {
            onProgress("Telnet IAC negotiation [$label]: odgovoreno na $negotiationCount opcija")
        }
        return text.toString().replace("\u0000", "").trim()
    }

    /**
     * Returns 1 when a command was answered or skipped, and 0 for any other command or when the
     * stream ends or times out early. ECHO and suppress-go-ahead are accepted from the peer, and
     * only suppress-go-ahead is offered. Everything else is refused, and WONT or DONT is
     * acknowledged with DONT or WONT. Example: receiving FF FB 01 (IAC WILL ECHO) sends back FF FD
     * 01.
     */
    private fun handleTelnetCommand(rawHex: MutableList<String>): Int {
        val command = readByteOrNull() ?: return 0
        if (rawHex.size < 96) rawHex.add(command.toHexByte())
        return when (command) {
            AYT -> {
                output.write("yes\r\n".toByteArray(Charsets.US_ASCII))
                output.flush()
                1
            }
            SB -> {
                skipSubNegotiation(rawHex)
                1
            }
            WILL -> {
                val option = readByteOrNull() ?: return 0
                if (rawHex.size < 96) rawHex.add(option.toHexByte())
                if (option == OPT_ECHO || option == OPT_SUPPRESS_GO_AHEAD) {
                    sendNegotiation(DO, option)
                } else {
                    sendNegotiation(DONT, option)
                }
                1
            }
            DO -> {
                val option = readByteOrNull() ?: return 0
                if (rawHex.size < 96) rawHex.add(option.toHexByte())
                if (option == OPT_SUPPRESS_GO_AHEAD) {
                    sendNegotiation(WILL, option)
                } else {
                    sendNegotiation(WONT, option)
                }
                1
            }
            WONT -> {
                val option = readByteOrNull() ?: return 0
                if (rawHex.size < 96) rawHex.add(option.toHexByte())
                sendNegotiation(DONT, option)
                1
            }
            DONT -> {
                val option = readByteOrNull() ?: return 0
                if (rawHex.size < 96) rawHex.add(option.toHexByte())
                sendNegotiation(WONT, option)
                1
            }
            else -> 0
        }
    }

    /**
     * Discards every byte up to IAC SE, and returns early if the stream ends or a read times out.
     */
    private fun skipSubNegotiation(rawHex: MutableList<String>) {
        while (true) {
            val value = readByteOrNull() ?: return
            if (rawHex.size < 96) rawHex.add(value.toHexByte())
            if (value != IAC) continue
            // The byte after IAC is consumed; only IAC SE ends the subnegotiation.
            val next = readByteOrNull() ?: return
            if (rawHex.size < 96) rawHex.add(next.toHexByte())
            if (next == SE) return
        }
    }

    private fun sendNegotiation(verb: Int, option: Int) {
        output.write(byteArrayOf(IAC.toByte(), verb.toByte(), option.toByte()))
        output.flush()
    }

    /**
     * End of stream and a read timeout both become null, so callers cannot tell them apart.
     */
    private fun readByteOrNull(): Int? {
        return try {
            input.read().takeIf { it >= 0 }
        } catch (e: SocketTimeoutException) {
            null
        }
    }

    /**
     * Masks to the low byte and pads to two uppercase digits, for example 255 gives FF and 1 gives
     * 01.
     */
    private fun Int.toHexByte(): String =
        (this and 0xFF)
            .toString(16)
            .uppercase()
            .padStart(2, '0')

    /**
     * Telnet command and option codes as unsigned byte values, plus the CR and LF bytes used to
     * end sent lines.
     */
    private companion object {
        const val CR = 13.toByte()
        const val LF = 10.toByte()
        const val IAC = 255
        const val DONT = 254
        const val DO = 253
        const val WONT = 252
        const val WILL = 251
        const val SB = 250
        const val SE = 240
        const val AYT = 246
        const val OPT_ECHO = 1
        const val OPT_SUPPRESS_GO_AHEAD = 3
    }
}
