/*
 * Finds the first service on the local network of the DNS-SD type in SERVICE_TYPE and returns its
 * resolved host and port, or null. One suspending call starts discovery and resolves only one
 * found service at a time. Every outcome goes through a single guarded completion that also stops
 * discovery. A main-thread timeout, coroutine cancellation, and any discovery or start failure all
 * complete the call with null.
 */
package com.dalvovo.innoadb

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Handler
import android.os.Looper
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

internal object AndroidAutoNsdDiscovery {
    /**
     * When discover returns an Endpoint, host is never blank and port is always above zero.
     */
    data class Endpoint(val host: String, val port: Int)

    private const val SERVICE_TYPE = "_aawireless._tcp."

    suspend fun discover(context: Context, timeoutMs: Long = 3500L): Endpoint? =
        suspendCancellableCoroutine { cont ->
            val manager = context.applicationContext.getSystemService(Context.NSD_SERVICE) as? NsdManager
            // Without the NSD system service, discovery cannot run, so the call returns null at
            // once.
            if (manager == null) {
                cont.resume(null)
                return@suspendCancellableCoroutine
            }

            val handler = Handler(Looper.getMainLooper())
            // done makes completion happen only once across the timeout, cancellation and listener
            // callbacks. resolving keeps a single resolve in flight.
            val done = AtomicBoolean(false)
            val resolving = AtomicBoolean(false)
            var startedDiscovery = false

            // Completes the continuation at most once, stopping discovery if a listener is given.
            fun finish(discoveryListener: NsdManager.DiscoveryListener?, endpoint: Endpoint?) {
                if (!done.compareAndSet(false, true)) return
                if (discoveryListener != null) {
                    runCatching { manager.stopServiceDiscovery(discoveryListener) }
                }
                if (cont.isActive) cont.resume(endpoint)
            }

            // lateinit lets the timeout and the resolve listener refer to the discovery listener,
            // which is assigned before discovery or the timeout can fire.
            lateinit var discoveryListener: NsdManager.DiscoveryListener
            val timeoutRunnable = Runnable { finish(discoveryListener, null) }

            val resolveListener = object : NsdManager.ResolveListener {
                override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
                    resolving.set(false)
                }

                override fun onServiceResolved(serviceInfo: NsdServiceInfo) {
                    // A missing host or a failed read yields blank or 0. Resetting resolving then
                    // lets a later found service be tried.
                    val host = runCatching { serviceInfo.host?.hostAddress.orEmpty() }.getOrDefault("")
                    val port = runCatching { serviceInfo.port }.getOrDefault(0)
                    if (host.isNotBlank() && port > 0) {
                        finish(discoveryListener, Endpoint(host = host, port = port))
                    } else {
                        resolving.set(false)
                    }
                }
            }

            discoveryListener = object : NsdManager.DiscoveryListener {
                override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
                    if (startedDiscovery) runCatching { manager.stopServiceDiscovery(this) }
                    // No listener is passed here, because any stop was already attempted above or
                    // discovery never started.
                    finish(discoveryListener = null, endpoint = null)
                }

                override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {
                    finish(discoveryListener = null, endpoint = null)
                }

                override fun onDiscoveryStarted(serviceType: String) {
                    startedDiscovery = true
                }

                override fun onDiscoveryStopped(serviceType: String) = Unit

                override fun onServiceLost(serviceInfo: NsdServiceInfo) = Unit

                override fun onServiceFound(serviceInfo: NsdServiceInfo) {
                    val type = runCatching { serviceInfo.serviceType ?: "" }.getOrDefault("")
                    if (!type.equals(SERVICE_TYPE, ignoreCase = true)) return
                    // Only the first matching service gets resolved; services found while it
                    // resolves are dropped, not queued.
                    if (!resolving.compareAndSet(false, true)) return
                    runCatching {
                        @Suppress("DEPRECATION")
                        manager.resolveService(serviceInfo, resolveListener)
                    }.onFailure {
                        resolving.set(false)
                    }
                }
            }

            // Cancellation drops the pending timeout and stops discovery; a later completion
            // attempt does nothing.
            cont.invokeOnCancellation {
                handler.removeCallbacks(timeoutRunnable)
                finish(discoveryListener, null)
            }
            // The timeout is posted before discovery starts, so a silent network still ends with
            // null after timeoutMs (3500 ms by default).
            handler.postDelayed(timeoutRunnable, timeoutMs)

            runCatching {
                manager.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, discoveryListener)
            }.onFailure {
                // If starting discovery throws, the timeout is removed and the call returns null
                // without trying to stop discovery.
                handler.removeCallbacks(timeoutRunnable)
                finish(discoveryListener = null, endpoint = null)
            }
        }
}
