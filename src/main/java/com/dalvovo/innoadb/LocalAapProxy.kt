package com.dalvovo.innoadb

import android.net.Network
import android.util.Log
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch

class LocalAapProxy(
    private val remoteHost: String,
    private val remotePort: Int,
    private val network: Network? = null,
    private val preConnectedSocket: Socket? = null,
    private val listener: Listener? = null,
) {
    interface Listener {
        fun onConnected(localPort: Int, remoteHost: String, remotePort: Int)

        fun onDisconnected(localPort: Int, remoteHost: String, remotePort: Int, cause: String?)

        fun onTraffic(localPort: Int, remoteHost: String, remotePort: Int, direction: String, bytes: Int) {}
    }

    /**
     * SupervisorJob keeps one failed bridge from cancelling the accept loop or sibling bridges,
     * and the IO dispatcher suits the blocking socket calls.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val activeBridges = AtomicInteger(0)
    private val preConnectedLock = Any()
    /**
     * Only the newest bridge's pair is held here, and each new bridge overwrites it; stop closes
     * these to unblock their reads.
     */
    @Volatile private var activeGearheadSocket: Socket? = null
    @Volatile private var activeHeadUnitSocket: Socket? = null
    @Volatile private var running = false
    private var serverSocket: ServerSocket? = null
    /**
     * Handed out at most once under preConnectedLock, so only the first bridge uses it and later
     * bridges dial their own connection.
     */
    private var pendingPreConnectedSocket: Socket? = preConnectedSocket
    @Volatile private var localPort: Int = -1

    fun start(): Int {
        // A repeated start binds nothing new and returns the existing port.
        if (running) return localPort
        // Port 0 makes the OS pick a free port, and binding to loopback keeps it reachable only
        // from this device.
        val server = ServerSocket(0, SERVER_BACKLOG, InetAddress.getByName(LOCALHOST))
        serverSocket = server
        localPort = server.localPort
        running = true
        Log.i(
            TAG,
            "Proxy started on $LOCALHOST:$localPort -> " +
                "${if (preConnectedSocket != null) "pre-connected HeadUnit socket" else "$remoteHost:$remotePort"} " +
                "(network=${network != null})",
        )
        scope.launch {
            while (isActive && running) {
                val gearhead = try {
                    // Closing the server socket in stop makes this throw, which ends the loop;
                    // running is already false then, so no warning is logged.
                    server.accept()
                } catch (e: Exception) {
                    if (running) Log.w(TAG, "Proxy accept failed: ${e.message ?: e.javaClass.simpleName}")
                    break
                }
                Log.i(TAG, "Gearhead connected to localhost proxy on port $localPort")
                launchBridge(gearhead)
            }
        }
        return localPort
    }

    private fun launchBridge(gearheadSocket: Socket) {
        scope.launch {
            var headUnitSocket: Socket? = null
            var disconnectCause: String? = null
            try {
                // Counted before dialling, so hasActiveBridge is true while connecting, and
                // finally decrements even when the dial fails.
                activeBridges.incrementAndGet()
                activeGearheadSocket = gearheadSocket
                // A connect timeout or refusal throws here, and the catch records it as the
                // disconnect cause.
                headUnitSocket = takePreConnectedSocket() ?: createHeadUnitSocket()
                activeHeadUnitSocket = headUnitSocket
                gearheadSocket.tcpNoDelay = true
                gearheadSocket.keepAlive = true
                Log.i(TAG, "Bridge established: Gearhead $LOCALHOST:$localPort <-> HeadUnit $remoteHost:$remotePort")
                listener?.onConnected(localPort, remoteHost, remotePort)

                val gearheadIn = gearheadSocket.getInputStream()
                val gearheadOut = gearheadSocket.getOutputStream()
                val headUnitIn = headUnitSocket.getInputStream()
                val headUnitOut = headUnitSocket.getOutputStream()

                val upstream = launch { pump(gearheadIn, headUnitOut, "Gearhead -> HeadUnit") }
                val downstream = launch { pump(headUnitIn, gearheadOut, "HeadUnit -> Gearhead") }
                // When either direction ends, tear down both sockets so the other side unblocks.
                upstream.invokeOnCompletion {
                    gearheadSocket.closeQuietly()
                    headUnitSocket.closeQuietly()
                    // Cancelling alone would not stop a pump blocked in read; closing the sockets
                    // is what makes that read throw.
                    downstream.cancel()
                }
                downstream.invokeOnCompletion {
                    gearheadSocket.closeQuietly()
                    headUnitSocket.closeQuietly()
                    upstream.cancel()
                }
                // pump swallows its own exceptions, so a bridge that streamed normally ends with a
                // null disconnectCause.
                joinAll(upstream, downstream)
            } catch (e: Exception) {
                disconnectCause = e.message ?: e.javaClass.simpleName
                Log.w(TAG, "Bridge error: $disconnectCause")
            } finally {
                gearheadSocket.closeQuietly()
                headUnitSocket.closeQuietly()
                // Identity checks keep an older bridge from clearing fields that a newer bridge
                // has since set.
                if (activeGearheadSocket === gearheadSocket) activeGearheadSocket = null
                if (activeHeadUnitSocket === headUnitSocket) activeHeadUnitSocket = null
                val remaining = activeBridges.decrementAndGet()
                Log.i(TAG, "Bridge closed. Remaining active bridges=$remaining")
                // With two bridges open, the first to close leaves remaining=1 and fires nothing;
                // only the last one notifies, and never after stop.
                if (remaining <= 0 && running) {
                    listener?.onDisconnected(localPort, remoteHost, remotePort, disconnectCause)
                }
            }
        }
    }

    private fun takePreConnectedSocket(): Socket? =
        synchronized(preConnectedLock) {
            val socket = pendingPreConnectedSocket
            pendingPreConnectedSocket = null
            if (socket != null) {
                socket.tcpNoDelay = true
                socket.keepAlive = true
                Log.i(TAG, "Using pre-connected HeadUnit socket for first proxy bridge")
            }
            socket
        }

    private fun createHeadUnitSocket(): Socket {
        // A socket from the network's factory is bound to that network; otherwise default routing
        // applies.
        val socket = network?.socketFactory?.createSocket() ?: Socket()
        socket.tcpNoDelay = true
        socket.keepAlive = true
        Log.i(TAG, "Opening HeadUnit socket with selectedNetwork=${network != null}")
        // Throws if the connection is not made within 5000 ms.
        socket.connect(InetSocketAddress(remoteHost, remotePort), CONNECT_TIMEOUT_MS)
        return socket
    }

    private suspend fun pump(input: InputStream, output: OutputStream, name: String) {
        val buffer = ByteArray(BUFFER_SIZE)
        try {
            while (running && scope.isActive) {
                val read = input.read(buffer)
                if (read < 0) {
                    Log.i(TAG, "$name reached EOF")
                    break
                }
                // A zero-byte read forwards nothing and triggers no traffic callback.
                if (read == 0) continue
                output.write(buffer, 0, read)
                // Flushing each chunk forwards it at once instead of letting it wait in a buffer.
                output.flush()
                // Reports each chunk, at most 16384 bytes, with the direction label as passed in.
                listener?.onTraffic(localPort, remoteHost, remotePort, name, read)
            }
        } catch (e: Exception) {
            // During stop the socket closes cause these failures, and they are not logged.
            if (running) Log.d(TAG, "$name pump stopped: ${e.message ?: e.javaClass.simpleName}")
        }
    }

    fun hasActiveBridge(): Boolean = activeBridges.get() > 0

    fun stop(sendDisconnectSignal: Boolean = false) {
        // The signal runs on its own thread and stop waits at most 450 ms, so a stalled write
        // cannot hold stop longer; the 150 ms sleep gives the bytes time to go out before the
        // sockets close.
        if (running && sendDisconnectSignal) {
            val signalThread = Thread {
                sendDisconnectSignal()
                runCatching { Thread.sleep(DISCONNECT_SIGNAL_GRACE_MS) }
            }
            signalThread.start()
            runCatching { signalThread.join(450L) }
        } else if (running) {
            Log.i(TAG, "Stopping local proxy without HeadUnit disconnect signal")
        }
        // Cleared before the closes below, so the failures they cause in accept and pump stay
        // quiet.
        running = false
        serverSocket.closeQuietly()
        serverSocket = null
        closeActiveSockets()
        // Closes a pre-connected socket that no bridge ever took.
        takePreConnectedSocket().closeQuietly()
        scope.cancel()
        Log.i(TAG, "Local proxy stopped")
    }

    private fun sendDisconnectSignal() {
        // Prefers the active bridge's remote socket, falls back to the untaken pre-connected one,
        // and sends nothing if neither exists.
        val socket = activeHeadUnitSocket
            ?: synchronized(preConnectedLock) { pendingPreConnectedSocket }
            ?: return
        runCatching {
            Log.i(TAG, "Sending proxy disconnect signal to HeadUnit")
            // The disconnect signal is 16 bytes of 0xFF.
            val signal = ByteArray(16) { 0xFF.toByte() }
            socket.getOutputStream().write(signal)
            socket.getOutputStream().flush()
        }.onFailure {
            Log.w(TAG, "Proxy disconnect signal failed: ${it.message ?: it.javaClass.simpleName}")
        }
    }

    private fun closeActiveSockets() {
        activeGearheadSocket.closeQuietly()
        activeHeadUnitSocket.closeQuietly()
    }

    /**
     * A null receiver is a no-op, and any exception from close is swallowed.
     */
    private fun ServerSocket?.closeQuietly() {
        runCatching { this?.close() }
    }

    private fun Socket?.closeQuietly() {
        runCatching { this?.close() }
    }

    companion object {
        private const val TAG = "AAClientProxy"
        private const val BUFFER_SIZE = 16 * 1024
        private const val CONNECT_TIMEOUT_MS = 5_000
        private const val LOCALHOST = "127.0.0.1"
        private const val SERVER_BACKLOG = 50
        private const val DISCONNECT_SIGNAL_GRACE_MS = 150L
    }
}
