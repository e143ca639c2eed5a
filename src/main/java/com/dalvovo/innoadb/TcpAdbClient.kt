/*
 * Speaks the ADB wire protocol over a plain TCP socket to run shell commands, upload an APK and
 * install it. connect performs the CNXN handshake and records the peer's payload limit, which
 * later calls require before any stream is opened. Every exchange is a 24-byte little-endian
 * header plus payload, built by sendMessage and parsed by readMessage. shell and pushApk open a
 * logical stream with openStream and then loop over incoming messages, keeping only those
 * addressed to their stream ids. pushApk layers the sync framing (a 4-byte tag and a 4-byte
 * length) on top of WRTE messages, and installRemoteApk runs pm install through shell.
 */
package com.dalvovo.innoadb

import android.app.Application
import android.net.Uri
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.EOFException
import java.io.InputStream
import java.io.OutputStream
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Holds one connection at a time in mutable fields without locking, so calls are expected to run
 * one after another rather than concurrently.
 */
class TcpAdbClient(private val application: Application) : AdbClient, Closeable {
    private var socket: Socket? = null
    private var input: InputStream? = null
    private var output: OutputStream? = null

    /**
     * Largest payload this client puts in one WRTE, taken from the peer's CNXN reply;
     * disconnectInternal resets it so each new connection starts from MAX_PAYLOAD.
     */
    private var maxData = MAX_PAYLOAD
    /**
     * Source of local stream ids, starting at 1 and never reset by disconnect, so a stale CLSE for
     * an old stream cannot match a newly opened one.
     */
    private val nextLocalId = AtomicInteger(1)

    override suspend fun connect(host: String, port: Int): AdbOpResult = withContext(Dispatchers.IO) {
        runCatching {
            // Drops any previous connection first, so calling connect twice replaces the old
            // socket instead of leaking it.
            disconnectInternal()

            val address = ScopedSocketAddress.create(host, port)
            socket = Socket().apply {
                tcpNoDelay = true
                soTimeout = ADB_READ_TIMEOUT_MS
                connect(address, 10_000)
            }

            input = socket!!.getInputStream()
            output = socket!!.getOutputStream()

            // The client advertises MAX_PAYLOAD as its own limit in arg1, matching the bound that
            // readMessage enforces on incoming payloads.
            sendMessage(A_CNXN, A_VERSION, MAX_PAYLOAD, "host::adbwifi".toByteArray(Charsets.UTF_8))
            val response = readMessage()
            if (response.command != A_CNXN) {
                disconnectInternal()
                return@runCatching AdbOpResult(false, "ADB handshake failed: expected CNXN, got ${cmdName(response.command)}")
            }

            // A zero or negative limit from the peer falls back to the default; for example, arg1
            // = 0 gives maxData = 4096.
            maxData = if (response.arg1 > 0) response.arg1 else MAX_PAYLOAD
            AdbOpResult(true, "Connected to ${ScopedSocketAddress.normalizeHost(host)}:$port (maxData=$maxData)")
        }.getOrElse {
            // Any exception during setup, including a connect or read timeout, leaves the client
            // fully disconnected rather than half-open.
            disconnectInternal()
            AdbOpResult(false, "Connect failed: ${it.message}")
        }
    }

    override suspend fun disconnect(): AdbOpResult = withContext(Dispatchers.IO) {
        disconnectInternal()
        AdbOpResult(true, "Disconnected")
    }

    /**
     * Reads until the peer closes the stream and returns everything the command wrote; OKAY and
     * messages for other streams are read and dropped.
     */
    override suspend fun shell(command: String): AdbShellResult = withContext(Dispatchers.IO) {
        runCatching {
            ensureConnected()
            val stream = openStream("shell:$command")
            // Bytes are decoded once at the end, so a character split across WRTEs stays whole.
            val out = ByteArrayOutputStream()

            while (true) {
                val msg = readMessage()
                when (msg.command) {
                    A_WRTE -> {
                        if (msg.arg1 == stream.localId) {
                            if (msg.payload.isNotEmpty()) {
                                out.write(msg.payload)
                            }
                            // Each WRTE must be acknowledged with OKAY, or the peer stops sending
                            // further output for this stream.
                            sendOkay(stream.localId, stream.remoteId)
                        }
                    }
                    A_CLSE -> {
                        // A close is accepted if it names either our local id or the peer's id for
                        // this stream.
                        if (msg.arg1 == stream.localId || msg.arg0 == stream.remoteId) {
                            break
                        }
                    }
                }
            }

            AdbShellResult(true, out.toString(Charsets.UTF_8.name()).trimEnd())
        }.getOrElse {
            AdbShellResult(false, "Shell failed: ${it.message}")
        }
    }

    /**
     * Streams the content behind the URI into the device temp directory through the sync service
     * and returns the remote path for installRemoteApk.
     */
    override suspend fun pushApk(uri: Uri, displayName: String): AdbPushResult = withContext(Dispatchers.IO) {
        runCatching {
            ensureConnected()

            // Falls back to a default name when the display name is blank, then strips it to a
            // restricted character set.
            val fileName = sanitizeFileName(displayName.ifBlank { "app.apk" })
            val remotePath = "/data/local/tmp/$fileName"

            val resolver = application.contentResolver
            val stream = resolver.openInputStream(uri) ?: return@runCatching AdbPushResult(false, "Cannot open selected APK", "")

            // use closes the content stream on every exit path, including the early return on a
            // failed push.
            stream.use { inputStream ->
                val syncStream = openStream("sync:")

                // File mode 0100755: regular file, rwxr-xr-x
                val mode = 33261
                writeSyncRequest(syncStream, "SEND", "$remotePath,$mode".toByteArray(Charsets.UTF_8))

                // Sized so one DATA chunk plus its 8-byte header fits in a single WRTE; with
                // maxData = 4096 the buffer is 4088 bytes, capped at SYNC_DATA_MAX for large peer
                // limits and at least 1024 for tiny ones.
                val buffer = ByteArray(minOf(SYNC_DATA_MAX, maxOf(1024, maxData - 8)))
                var bytes = 0L
                while (true) {
                    val read = inputStream.read(buffer)
                    if (read == -1) break
                    // A zero-byte read is skipped so no empty DATA frame is sent.
                    if (read == 0) continue
                    writeSyncChunk(syncStream, "DATA", buffer, read)
                    bytes += read
                }

                // DONE ends the file; the peer replies with a single sync frame, read next.
                writeSyncDone(syncStream)
                val result = readSyncResponse(syncStream)
                // Sends CLSE without waiting for the peer's own CLSE; a late reply is ignored by
                // later loops because its ids belong to this finished stream.
                closeStream(syncStream)

                if (result.id != "OKAY") {
                    return@runCatching AdbPushResult(false, "Push failed: ${result.asString()}", remotePath)
                }

                AdbPushResult(true, "APK uploaded to $remotePath ($bytes bytes)", remotePath)
            }
        }.getOrElse {
            AdbPushResult(false, "Push failed: ${it.message}", "")
        }
    }

    /**
     * Treats the output as success only if some trimmed line equals Success ignoring case;
     * otherwise it reports the first line starting with Failure, an empty-response message, or the
     * raw output, which may be shell's own error text.
     */
    override suspend fun installRemoteApk(remotePath: String): AdbOpResult = withContext(Dispatchers.IO) {
        val result = shell("pm install -r \"$remotePath\"")
        val out = result.output.trim()
        val ok = result.success && out.lineSequence().any { it.trim().equals("Success", ignoreCase = true) }

        when {
            ok -> AdbOpResult(true, out.ifBlank { "Success" })
            out.lineSequence().any { it.trim().startsWith("Failure", ignoreCase = true) } -> {
                val line = out.lineSequence().firstOrNull { it.trim().startsWith("Failure", ignoreCase = true) }
                AdbOpResult(false, line ?: out)
            }
            out.isBlank() -> AdbOpResult(false, "Install failed: empty response")
            else -> AdbOpResult(false, out)
        }
    }

    override fun close() {
        disconnectInternal()
    }

    /**
     * Sends OPEN with a NUL-terminated destination and waits for the OKAY whose arg1 echoes our
     * id; its arg0 becomes the remote id used for all later traffic on this stream.
     */
    private fun openStream(destination: String): AdbStream {
        val localId = nextLocalId.getAndIncrement()
        val payload = destination.toByteArray(Charsets.UTF_8) + byteArrayOf(0)
        sendMessage(A_OPEN, localId, 0, payload)

        // Messages for other streams are skipped; a CLSE for our id means the peer refused the
        // destination.
        while (true) {
            val msg = readMessage()
            when (msg.command) {
                A_OKAY -> if (msg.arg1 == localId) return AdbStream(localId, msg.arg0)
                A_CLSE -> if (msg.arg1 == localId) throw IllegalStateException("ADB stream open failed for $destination")
            }
        }
    }

    private fun closeStream(stream: AdbStream) {
        sendMessage(A_CLSE, stream.localId, stream.remoteId, ByteArray(0))
    }

    private fun sendOkay(localId: Int, remoteId: Int) {
        sendMessage(A_OKAY, localId, remoteId, ByteArray(0))
    }

    /**
     * Frames a sync request as tag, little-endian payload length and payload, then sends it as
     * stream data.
     */
    private fun writeSyncRequest(stream: AdbStream, id: String, payload: ByteArray) {
        val header = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN)
            .put(id.toByteArray(Charsets.US_ASCII))
            .putInt(payload.size)
            .array()
        writeAdbDataWithResponse(stream, header + payload)
    }

    /**
     * Only the first length bytes of the reused buffer are sent, since the tail may hold bytes
     * from an earlier read.
     */
    private fun writeSyncChunk(stream: AdbStream, id: String, payload: ByteArray, length: Int) {
        val header = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN)
            .put(id.toByteArray(Charsets.US_ASCII))
            .putInt(length)
            .array()
        writeAdbDataWithResponse(stream, header + payload.copyOf(length))
    }

    /**
     * The DONE frame carries the modification time in seconds in the length slot and has no body.
     */
    private fun writeSyncDone(stream: AdbStream) {
        // Seconds since the epoch, truncated to Int for the 4-byte field.
        val mtime = (System.currentTimeMillis() / 1000L).toInt()
        val header = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN)
            .put("DONE".toByteArray(Charsets.US_ASCII))
            .putInt(mtime)
            .array()
        writeAdbDataWithResponse(stream, header)
    }

    /**
     * Collects WRTE payloads until one whole sync frame is present, because the reply may arrive
     * split across several messages.
     */
    private fun readSyncResponse(stream: AdbStream): SyncResponse {
        val buffer = ByteArrayOutputStream()
        var expected: Int? = null

        while (true) {
            val msg = readMessage()
            when (msg.command) {
                A_WRTE -> {
                    if (msg.arg1 == stream.localId) {
                        if (msg.payload.isNotEmpty()) {
                            buffer.write(msg.payload)
                        }
                        sendOkay(stream.localId, stream.remoteId)

                        val bytes = buffer.toByteArray()
                        // The body length sits at bytes 4 to 7 of the frame; for example, a FAIL
                        // reply with length 12 sets expected to 20.
                        if (bytes.size >= 8 && expected == null) {
                            ByteBuffer.wrap(bytes, 0, 8).order(ByteOrder.LITTLE_ENDIAN).apply {
                                position(4)
                                expected = 8 + int
                            }
                        }

                        // Returns once expected bytes have arrived; a reply with length 0
                        // completes as soon as its 8-byte header is in.
                        if (expected != null && bytes.size >= expected!!) {
                            val frame = ByteBuffer.wrap(bytes, 0, expected!!).order(ByteOrder.LITTLE_ENDIAN)
                            val tag = ByteArray(4)
                            frame.get(tag)
                            val length = frame.int
                            val payload = ByteArray(length)
                            if (length > 0) frame.get(payload)
                            return SyncResponse(String(tag, Charsets.US_ASCII), length, payload)
                        }
                    }
                }
                A_CLSE -> {
                    if (msg.arg1 == stream.localId || msg.arg0 == stream.remoteId) {
                        throw IllegalStateException("Sync stream closed unexpectedly")
                    }
                }
            }
        }
    }

    /**
     * Splits data into maxData-sized WRTEs and waits for an OKAY after each; 10,000 bytes with
     * maxData = 4096 goes out as 4096, 4096 and 1808.
     */
    private fun writeAdbDataWithResponse(stream: AdbStream, data: ByteArray) {
        var offset = 0
        while (offset < data.size) {
            val size = minOf(maxData, data.size - offset)
            val chunk = data.copyOfRange(offset, offset + size)
            sendMessage(A_WRTE, stream.localId, stream.remoteId, chunk)

            var ok = false
            var retry = 0
            // Gives up after ten messages without a matching OKAY, counting unrelated messages
            // toward that limit.
            while (!ok && retry < 10) {
                val msg = readMessage()
                when (msg.command) {
                    A_OKAY -> if (msg.arg1 == stream.localId && msg.arg0 == stream.remoteId) ok = true
                    // Data pushed by the peer meanwhile is acknowledged so it does not stall, but
                    // its payload is discarded.
                    A_WRTE -> if (msg.arg1 == stream.localId) sendOkay(stream.localId, stream.remoteId)
                    A_CLSE -> if (msg.arg1 == stream.localId || msg.arg0 == stream.remoteId) {
                        throw IllegalStateException("ADB stream closed while writing")
                    }
                }
                retry++
            }

            if (!ok) {
                throw IllegalStateException("No OKAY response for WRTE chunk")
            }

            offset += size
        }
    }

    /**
     * Header fields are arg0, arg1, payload length, checksum and the bitwise complement of
     * command; empty payloads send only the header.
     */
    private fun sendMessage(command: Int, arg0: Int, arg1: Int, payload: ByteArray) {
        val out = output ?: throw IllegalStateException("Not connected")
        // Checksum is the sum of unsigned byte values; bytes 0x01 and 0xFF give 1 + 255 = 256.
        val checksum = payload.fold(0) { acc, b -> acc + (b.toInt() and 0xFF) }
        val header = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN)
            .putInt(command)
            .putInt(arg0)
            .putInt(arg1)
            .putInt(payload.size)
            .putInt(checksum)
            .putInt(command.inv())
            .array()

        out.write(header)
        if (payload.isNotEmpty()) out.write(payload)
        out.flush()
    }

    /**
     * Blocks until a full message arrives or the socket read timeout of ADB_READ_TIMEOUT_MS fires.
     */
    private fun readMessage(): AdbMessage {
        val inp = input ?: throw IllegalStateException("Not connected")
        val header = ByteBuffer.wrap(readFully(inp, 24)).order(ByteOrder.LITTLE_ENDIAN)

        val command = header.int
        val arg0 = header.int
        val arg1 = header.int
        val length = header.int
        val checksum = header.int
        val magic = header.int

        // The magic field must be the complement of the command, which rejects a stream that has
        // lost framing.
        if (magic != command.inv()) {
            throw IllegalStateException("Invalid ADB header magic")
        }

        // The length is checked before allocating, so a corrupt header cannot request an oversized
        // buffer.
        if (length < 0 || length > MAX_PAYLOAD) {
            throw IllegalStateException("Invalid ADB payload length: $length")
        }

        val payload = if (length > 0) readFully(inp, length) else ByteArray(0)
        val computedChecksum = payload.fold(0) { acc, b -> acc + (b.toInt() and 0xFF) }
        if (computedChecksum != checksum) {
            throw IllegalStateException("Invalid ADB payload checksum")
        }

        return AdbMessage(command, arg0, arg1, payload)
    }

    private fun ensureConnected() {
        if (socket == null || input == null || output == null) {
            throw IllegalStateException("Not connected")
        }
    }

    /**
     * Each close is wrapped separately so a failure in one does not skip the others.
     */
    private fun disconnectInternal() {
        runCatching { input?.close() }
        runCatching { output?.close() }
        runCatching { socket?.close() }
        input = null
        output = null
        socket = null
        maxData = MAX_PAYLOAD
    }

    /**
     * Loops because InputStream.read may return fewer bytes than asked; end of stream partway
     * through throws.
     */
    private fun readFully(inp: InputStream, length: Int): ByteArray {
        val data = ByteArray(length)
        var offset = 0
        while (offset < length) {
            val read = inp.read(data, offset, length - offset)
            if (read == -1) throw EOFException("Unexpected EOF")
            offset += read
        }
        return data
    }

    /**
     * Keeps the part after the last slash, replaces every other disallowed character with an
     * underscore and appends .apk if missing; "my app (1).APK" becomes "my_app__1_.APK" and
     * "dir/x" becomes "x.apk".
     */
    private fun sanitizeFileName(input: String): String {
        val baseName = input.substringAfterLast('/').ifBlank { "app.apk" }
        val safe = baseName.replace(Regex("[^A-Za-z0-9._-]"), "_")
        return if (safe.endsWith(".apk", ignoreCase = true)) safe else "$safe.apk"
    }

    /**
     * Unknown commands are shown as unsigned hex so negative Int values print without a minus
     * sign.
     */
    private fun cmdName(command: Int): String = when (command) {
        A_CNXN -> "CNXN"
        A_OPEN -> "OPEN"
        A_OKAY -> "OKAY"
        A_CLSE -> "CLSE"
        A_WRTE -> "WRTE"
        else -> "0x${command.toUInt().toString(16)}"
    }

    /**
     * Overrides equals and hashCode so the payload array compares by content rather than by
     * reference.
     */
    private data class AdbMessage(
        val command: Int,
        val arg0: Int,
        val arg1: Int,
        val payload: ByteArray
    ) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false
            other as AdbMessage
            if (command != other.command) return false
            if (arg0 != other.arg0) return false
            if (arg1 != other.arg1) return false
            if (!payload.contentEquals(other.payload)) return false
            return true
        }

        override fun hashCode(): Int {
            var result = command
            result = 31 * result + arg0
            result = 31 * result + arg1
            result = 31 * result + payload.contentHashCode()
            return result
        }
    }

    private data class AdbStream(
        val localId: Int,
        val remoteId: Int
    )

    /**
     * id is the 4-character tag of the peer's reply, and body is the text that follows it, empty
     * when length is 0.
     */
    private data class SyncResponse(
        val id: String,
        val length: Int,
        val body: ByteArray
    ) {
        /**
         * Appends the body as UTF-8 text only when one is present, for use in error messages.
         */
        fun asString(): String = if (body.isEmpty()) id else "$id: ${String(body, Charsets.UTF_8)}"

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false
            other as SyncResponse
            if (id != other.id) return false
            if (length != other.length) return false
            if (!body.contentEquals(other.body)) return false
            return true
        }

        override fun hashCode(): Int {
            var result = id.hashCode()
            result = 31 * result + length
            result = 31 * result + body.contentHashCode()
            return result
        }
    }

    companion object {
        private const val A_CNXN = 0x4e584e43
        private const val A_OPEN = 0x4e45504f
        private const val A_OKAY = 0x59414b4f
        private const val A_CLSE = 0x45534c43
        private const val A_WRTE = 0x45545257

        private const val A_VERSION = 0x01000000
        private const val MAX_PAYLOAD = 4096
        private const val SYNC_DATA_MAX = 64 * 1024
        private const val ADB_READ_TIMEOUT_MS = 60_000
    }
}
