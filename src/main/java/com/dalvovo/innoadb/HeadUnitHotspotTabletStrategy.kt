/*
 * Finds the head unit's address while the tablet is on the head unit's Wi-Fi hotspot, then starts
 * Android Auto with it. start picks a path: a configured static host launches at once with nothing
 * else started; otherwise a TCP listener on a fixed port waits for the head unit to connect, and
 * when an SSID is set, a host cached for that SSID is also probed at the same time. Both the probe
 * and the listener pass the host they find to launchAndroidAuto. serverSocket and listenerRunning
 * are shared between the listener coroutine and stopForLaunch, which closes the socket so the
 * blocking accept loop ends.
 */
package com.dalvovo.innoadb

import android.content.Context
import android.util.Log
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class HeadUnitHotspotTabletStrategy(
    context: Context,
    private val scope: CoroutineScope,
) : HeadUnitBaseStrategy(context, scope) {

    override val TAG = "AAClientStrategy"
    private var serverSocket: ServerSocket? = null
    /**
     * True while a listener coroutine owns serverSocket, so a second startTcpListener call returns
     * early instead of binding the port again.
     */
    private val listenerRunning = AtomicBoolean(false)

    companion object {
        // Kept short so that a stale cached host fails fast, leaving the listener to find the
        // host.
        private const val CACHED_DIRECT_CONNECT_TIMEOUT_MS = 700
        private const val PASSIVE_DISCOVERY_PORT = 5289
    }

    override fun start() {
        val staticHost = AndroidAutoPreferences.getHotspotHost(context).trim()
        if (staticHost.isNotBlank()) {
            Log.i(TAG, "Strategy: HeadUnit Hotspot Tablet (static HeadUnit IP)")
            strategyScope.launch { launchAndroidAuto(staticHost) }
            return
        }

        val targetSsid = AndroidAutoPreferences.getHotspotSsid(context).trim()
        // The listener starts before the cached probe, so a head unit trigger can still arrive if
        // the probe fails.
        startTcpListener("startup")
        if (targetSsid.isNotBlank()) {
            Log.i(TAG, "Strategy: HeadUnit Hotspot Tablet (cached host + passive TCP listener)")
            tryCachedHostFastPath(targetSsid)
        } else {
            Log.i(TAG, "Strategy: HeadUnit Hotspot Tablet (passive TCP listener only)")
        }
    }

    /** If a HeadUnit host is already known for the SSID, try it immediately. */
    private fun tryCachedHostFastPath(ssid: String) {
        val cached = AndroidAutoPreferences.getLastResolvedHeadUnitHost(context, ssid).trim()
        if (cached.isBlank()) return

        strategyScope.launch(Dispatchers.IO) {
            // The listener may already have launched from a trigger, in which case the probe is
            // skipped.
            if (isLaunchActiveOrConnected()) return@launch
            Log.i(TAG, "Trying cached HeadUnit host fast path")
            if (tryDirectConnect(cached, timeoutMs = CACHED_DIRECT_CONNECT_TIMEOUT_MS)) {
                Log.i(TAG, "Cached HeadUnit host fast path succeeded")
            } else {
                Log.i(TAG, "Cached HeadUnit host fast path not reachable; waiting for Wi-Fi/trigger")
            }
        }
    }

    /**
     * Connect+close probe only; on success the launch is started with the host.
     */
    private fun tryDirectConnect(host: String, timeoutMs: Int): Boolean {
        return try {
            Log.i(TAG, "Probing HeadUnit server")
            // The socket is closed as soon as connect returns; a timeout or refusal throws, and
            // the catch below returns false without launching.
            Socket().use { socket ->
                socket.tcpNoDelay = true
                socket.keepAlive = true
                socket.connect(InetSocketAddress(host, AndroidAutoWifiService.DEFAULT_PORT), timeoutMs)
            }
            Log.i(TAG, "HeadUnit server probe succeeded")
            launchAndroidAuto(host)
            true
        } catch (e: Exception) {
            Log.w(TAG, "HeadUnit server probe failed: ${e.javaClass.simpleName}: ${e.message}")
            false
        }
    }

    private fun startTcpListener(reason: String) {
        if (isLaunchActiveOrConnected()) {
            Log.i(TAG, "Skipping TCP listener start because AA launch/bridge is already active reason=$reason")
            return
        }
        // Only the caller that flips false to true starts a listener; concurrent callers just log.
        if (!listenerRunning.compareAndSet(false, true)) {
            Log.i(TAG, "TCP HeadUnit trigger listener already running; reason=$reason")
            return
        }

        strategyScope.launch(Dispatchers.IO) {
            try {
                serverSocket = ServerSocket().apply {
                    reuseAddress = true
                    bind(InetSocketAddress(PASSIVE_DISCOVERY_PORT))
                }
                Log.i(TAG, "TCP HeadUnit trigger listener started on $PASSIVE_DISCOVERY_PORT reason=$reason")

                // accept blocks, so isActive is only checked between connections; closing
                // serverSocket makes accept throw, which is how the loop ends.
                while (isActive) {
                    val client = serverSocket?.accept()
                    // The host is the peer address of the incoming connection; nothing is read
                    // from the client.
                    val hostIp = client?.inetAddress?.hostAddress
                    client?.close()
                    if (hostIp.isNullOrBlank()) continue
                    Log.i(TAG, "HeadUnit trigger from $hostIp")
                    // Stores the host under the current SSID, so the fast path can try it on the
                    // next start.
                    AndroidAutoPreferences.setLastResolvedHeadUnitHost(context, AndroidAutoPreferences.getHotspotSsid(context), hostIp)
                    launchAndroidAuto(hostIp)
                }
            } catch (e: Exception) {
                Log.d(TAG, "TCP HeadUnit listener stopped: ${e.message ?: e.javaClass.simpleName}")
            } finally {
                // Clearing the flag in finally lets a later start bind the listener again after
                // any exit.
                listenerRunning.set(false)
                try { serverSocket?.close() } catch (_: Exception) {}
                serverSocket = null
            }
        }
    }

    /**
     * Closing the socket makes the blocking accept throw, which stops the listener before the
     * launch.
     */
    override fun stopForLaunch() {
        try { serverSocket?.close() } catch (_: Exception) {}
        serverSocket = null
        listenerRunning.set(false)
    }

    override fun stop() {
        stopForLaunch()
        super.stop()
    }
}
