/*
 * Serves a single APK over plain HTTP on an OS-chosen port so another device can download it.
 * start opens the listening socket and runs a daemon accept loop that hands each connection to its
 * own thread. Each handler reads and discards the request header, then sends the whole APK
 * whatever path was asked for. buildUrlForHeadUnit joins the phone's preferred IPv4 address, the
 * port and the encoded file name, so it must be called after start. close stops the loop by
 * clearing the shared running flag and closing the socket.
 */
package com.dalvovo.innoadb

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns

import java.io.Closeable
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.net.URLEncoder
import java.util.Collections
import java.util.concurrent.atomic.AtomicBoolean

class SimpleApkHttpServer(
    private val context: Context,
    private val apkUri: Uri,
    private val apkName: String
) : Closeable {
    /**
     * Shared by the accept thread and close; clearing it ends the loop.
     */
    private val running = AtomicBoolean(false)
    private var serverSocket: ServerSocket? = null
    private var serverThread: Thread? = null

    /**
     * Reads 0 before start and after close, since the socket is then null.
     */
    val port: Int
        get() = serverSocket?.localPort ?: 0

    fun start(): SimpleApkHttpServer {
        // A second start on a running server is a no-op.
        if (running.get()) return this

        // Port 0 lets the OS pick any free port.
        val socket = ServerSocket(0)
        serverSocket = socket
        running.set(true)

        serverThread = Thread({
            while (running.get()) {
                try {
                    val client = socket.accept()
                    // A dropped client or an APK that can't be opened ends only this connection.
                    Thread({ runCatching { handleClient(client) } }, "apk-http-client").start()
                } catch (_: Throwable) {
                    // close makes accept throw; with the flag cleared the loop ends, while other
                    // errors just retry accept.
                    if (!running.get()) break
                }
            }
        }, "apk-http-server").apply {
            isDaemon = true
            start()
        }

        return this
    }

    fun buildUrlForHeadUnit(): String {
        val host = findBestIpv4Address()
            ?: error("Cannot get the phone IPv4 address on the Wi-Fi network.")

        // "My App.apk" encodes to "My+App.apk", and the replace turns it into "My%20App.apk".
        val safeName = apkName
            .ifBlank { "install.apk" }
            .let { URLEncoder.encode(it, "UTF-8").replace("+", "%20") }

        return "http://$host:$port/$safeName"
    }

    private fun handleClient(socket: Socket) {
        socket.use { client ->
            val input = client.getInputStream()
            val output = client.getOutputStream()

            // Čitamo samo HTTP header (do praznog reda ili najviše 8192 bajta).
            val buffer = ByteArray(8192)
            // Counts progress through the CR LF CR LF ending a header; any other byte resets it to
            // 0, and 4 means the blank line was seen.
            var state = 0
            var total = 0
            while (state < 4) {
                val nextByte = input.read()
                if (nextByte < 0) break
                buffer[total % 8192] = nextByte.toByte()
                total++

                val ch = nextByte.toChar()

                state = when {
                    state == 0 && ch == '\r' -> 1
                    state == 1 && ch == '\n' -> 2
                    state == 2 && ch == '\r' -> 3
                    state == 3 && ch == '\n' -> 4
                    else -> 0
                }

                // Stops after 8192 bytes even if no blank line arrived, so the response is still
                // sent.
                if (total >= 8192) break
            }

            val contentLength = getApkLength()

            val headers = StringBuilder()
                .append("HTTP/1.1 200 OK\r\n")
                .append("Content-Type: application/vnd.android.package-archive\r\n")
                .append("Connection: close\r\n")

            // When the length is unknown (-1) or 0, the header is left out and the client relies
            // on the closed connection to find the end.
            if (contentLength > 0L) {
                headers.append("Content-Length: ").append(contentLength).append("\r\n")
            }

            headers.append("\r\n")
            output.write(headers.toString().toByteArray(Charsets.US_ASCII))

            // Streams the APK with a 64 KiB buffer.
            openApkInputStream().use { source ->
                source.copyTo(output, 65536)
            }
            output.flush()
        }
    }

    private fun openApkInputStream(): InputStream {
        // file URIs are opened directly from their path; other schemes go through the content
        // resolver.
        return if (apkUri.scheme == "file") {
            FileInputStream(File(apkUri.path ?: error("Neispravan file URI.")))
        } else {
            context.contentResolver.openInputStream(apkUri)
                ?: error("Cannot open the selected APK.")
        }
    }

    /**
     * Returns -1 when the size cannot be found, such as a file URI with no path or a provider that
     * gives no descriptor.
     */
    private fun getApkLength(): Long {
        return when (apkUri.scheme) {
            "file" -> File(apkUri.path ?: return -1L).length()
            else -> runCatching {
                context.contentResolver.openAssetFileDescriptor(apkUri, "r")?.use { it.length } ?: -1L
            }.getOrDefault(-1L)
        }
    }

    /**
     * Handler threads already sending data are left to finish on their own.
     */
    override fun close() {
        running.set(false)
        runCatching { serverSocket?.close() }
        serverSocket = null
        serverThread = null
    }

    companion object {
        /**
         * Prefers the provider's DISPLAY_NAME, then the last path segment, and falls back to
         * "install.apk" when either is blank.
         */
        fun displayName(context: Context, uri: Uri): String {
            context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { cursor ->
                    val index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    if (index >= 0 && cursor.moveToFirst()) {
                        return cursor.getString(index)?.takeIf { it.isNotBlank() } ?: "install.apk"
                    }
                }

            return uri.lastPathSegment?.substringAfterLast('/')?.takeIf { it.isNotBlank() } ?: "install.apk"
        }

        /**
         * Up, non-loopback interfaces are ranked wlan0 first, then other "wlan" names, then by
         * index. The first IPv4 address that is not loopback, wildcard or link-local wins, so with
         * rmnet0 at index 5 and wlan0 at index 20, wlan0's address is returned. runCatching treats
         * an interface whose state query throws as down.
         */
        fun findBestIpv4Address(): String? {
            return Collections.list(NetworkInterface.getNetworkInterfaces())
                .filter { runCatching { it.isUp && !it.isLoopback }.getOrDefault(false) }
                .sortedWith(
                    compareByDescending<NetworkInterface> { it.name.equals("wlan0", ignoreCase = true) }
                        .thenByDescending { it.name.startsWith("wlan", ignoreCase = true) }
                        .thenBy { it.index }
                )
                .flatMap { Collections.list(it.inetAddresses) }
                .filterIsInstance<Inet4Address>()
                .filter { !it.isLoopbackAddress && !it.isAnyLocalAddress && !it.isLinkLocalAddress }
                .map { it.hostAddress }
                .firstOrNull()
        }
    }
}
