package com.dalvovo.innoadb

import android.Manifest
import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.util.Log
import androidx.core.content.ContextCompat
import java.net.InetAddress
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

/**
 * Discovers ADB-related services advertised via mDNS (NSD).
 *
 * This class wraps Android's [NsdManager] to discover :
 *
 * - `_adb-tls-pairing._tcp.` — Services in wireless debugging pairing mode
 * - `_adb-tls-connect._tcp.` — Services ready for ADB connections
 *
 */
class AdbMdnsDiscovery(context: Context) {

    /** Application context used to access system services for mDNS/Wi-Fi. */
    private val appContext = context.applicationContext

    /**
     * Android NsdManager used to register the discovery listener.
     */
    private val nsdManager = appContext.getSystemService(Context.NSD_SERVICE) as? NsdManager
        ?: throw IllegalStateException("NSD service not available")

    /**
     * Wi-Fi manager used to acquire a multicast lock so mDNS packets can be received.
     */
    private val wifiManager = appContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
        ?: throw IllegalStateException("Wi-Fi service not available")

    companion object {
        /** Logging tag for this class and its logs. */
        private const val TAG = ""

        /** The mDNS service type for ADB discovery in connect mode. */
        const val SERVICE_ADB_TLS_CONNECT = "_adb-tls-connect._tcp."

        /** The mDNS service type for ADB discovery in pairing mode. */
        const val SERVICE_ADB_TLS_PAIRING = "_adb-tls-pairing._tcp."

        /** Delay in ms between retries when NsdManager.resolveService throws. */
        private const val RESOLVE_RETRY_DELAY_MS = 100L
    }

    /**
     * Discovers services in **pairing** mode (`_adb-tls-pairing`).
     *
     */
    fun discoverAdbPairingDevices(): Flow<AdbMdnsDevice> {
        return discover(SERVICE_ADB_TLS_PAIRING, isPairing = true)
    }

    /**
     * Discovers services ready for **connection** (`_adb-tls-connect`).
     *
     */
    fun discoverAdbConnectDevices(): Flow<AdbMdnsDevice> {
        return discover(SERVICE_ADB_TLS_CONNECT, isPairing = false)
    }

    /**
     * Core discovery routine.
     *
     * Waits for discovered services to appear, then resolves each service to
     * obtain host and port, and emits an [AdbMdnsDevice].
     *
     * The returned [Flow] starts discovery when collected and stops cleanly
     * upon cancellation or completion.
     *
     */
    private fun discover(serviceType: String, isPairing: Boolean): Flow<AdbMdnsDevice> = callbackFlow {
        val discoveryListener = object : NsdManager.DiscoveryListener {

            override fun onDiscoveryStarted(type: String) {
                Log.d(TAG, "Discovery started for type: $type")
            }

            override fun onServiceFound(serviceInfo: NsdServiceInfo) {
                // Service found
                if (serviceInfo.serviceType != serviceType) return
                Log.d(TAG, "Service found: ${serviceInfo.serviceName}")

                // Resolve the service to get host and port
                resolveServiceWithRetry(serviceInfo, object : NsdManager.ResolveListener {
                    override fun onResolveFailed(info: NsdServiceInfo, errorCode: Int) {
                        Log.w(TAG, "Resolve failed for ${info.serviceName}, errorCode: $errorCode")
                    }

                    override fun onServiceResolved(resolved: NsdServiceInfo) {
                        val hostAddress = extractHostAddress(resolved)
                        if (hostAddress.isNullOrEmpty()) {
                            Log.w(TAG, "Could not extract host address for device: ${resolved.serviceName}")
                            return
                        }

                        val port = resolved.port
                        val normalizedAddress = normalizeHostAddress(hostAddress)

                        val device = AdbMdnsDevice(
                            resolved.serviceName ?: "Android Device",
                            resolved.serviceType ?: serviceType,
                            normalizedAddress,
                            port,
                            isPairing
                        )

                        trySend(device)
                    }
                })
            }

            override fun onServiceLost(serviceInfo: NsdServiceInfo) {
                Log.d(TAG, "Service lost: ${serviceInfo.serviceName}")
            }

            override fun onDiscoveryStopped(type: String) {
                Log.d(TAG, "Discovery stopped for type: $type")
            }

            override fun onStartDiscoveryFailed(type: String, errorCode: Int) {
                Log.e(TAG, "Start discovery failed for type: $type, errorCode: $errorCode")
                runCatching { nsdManager.stopServiceDiscovery(this) }
                close(IllegalStateException("mDNS discovery failed with error code: $errorCode"))
            }

            override fun onStopDiscoveryFailed(type: String, errorCode: Int) {
                Log.e(TAG, "Stop discovery failed for type: $type, errorCode: $errorCode")
                close(IllegalStateException("mDNS stop discovery failed with error code: $errorCode"))
            }
        }

        // Check permissions before starting discovery
        if (!hasRequiredPermissions()) {
            val missing = getMissingPermissions()
            close(SecurityException("Missing network permissions for mDNS discovery: $missing"))
            return@callbackFlow
        }

        // Acquire a multicast lock for reliability when listening for mDNS packets
        val multicastLock = wifiManager.createMulticastLock("innoadb-mdns-$serviceType")
        multicastLock.setReferenceCounted(true)
        try {
            if (!multicastLock.isHeld) multicastLock.acquire()
        } catch (t: Exception) {
            Log.w(TAG, "Failed to acquire multicast lock: ${t.message}")
        }

        // Start discovery and ensure proper cleanup on finish/cancel
        nsdManager.runCatching {
            discoverServices(serviceType, NsdManager.PROTOCOL_DNS_SD, discoveryListener)
        }.onFailure { t ->
            Log.e(TAG, "Failed to start discovery: ${t.message}")
            close(t)
        }

        awaitClose {
            runCatching {
                nsdManager.stopServiceDiscovery(discoveryListener)
                Log.d(TAG, "Discovery stopped")
            }.onFailure { t ->
                Log.e(TAG, "Error stopping discovery: ${t.message}")
            }
            runCatching {
                if (multicastLock.isHeld) {
                    multicastLock.release()
                    Log.d(TAG, "Multicast lock released")
                }
            }.onFailure { t ->
                Log.e(TAG, "Error releasing multicast lock: ${t.message}")
            }
        }
    }

    /**
     * Attempts to resolve a discovered service with a small retry policy.
     */
    private fun resolveServiceWithRetry(serviceInfo: NsdServiceInfo, listener: NsdManager.ResolveListener) {
        val max = 2
        var attempt = 0
        var started = false
        while (attempt <= max && !started) {
            try {
                if (attempt > 0) {
                    Thread.sleep(attempt * RESOLVE_RETRY_DELAY_MS)
                    Log.d(TAG, "Retrying resolve for ${serviceInfo.serviceName}, attempt: $attempt")
                }
                @Suppress("DEPRECATION")
                nsdManager.resolveService(serviceInfo, listener)
                started = true
            } catch (t: Exception) {
                attempt++
                if (attempt > max) {
                    Log.e(TAG, "Failed to resolve service after $max retries: ${t.message}")
                }
            }
        }
    }

    /**
     * Extract the best available host address string from [serviceInfo].
     *
     */
    private fun extractHostAddress(serviceInfo: NsdServiceInfo): String? {
        var host: String? = serviceInfo.host?.hostAddress

        // Fallback: Parse from toString() result (format: "hostname/ipaddress")
        if (host.isNullOrEmpty()) {
            val hostString = serviceInfo.host?.toString()
            if (hostString != null && hostString.contains("/")) {
                host = hostString.substringAfter("/").substringBefore(":")
                if (host.isNotEmpty()) {
                    Log.d(TAG, "Extracted host from toString(): $host")
                }
            }
        }

        // Last resort: try to resolve the hostname to an IP address
        if (host.isNullOrEmpty()) {
            val hostName = serviceInfo.host?.hostName
            if (!hostName.isNullOrEmpty()) {
                try {
                    val resolved = InetAddress.getByName(hostName)
                    host = resolved.hostAddress
                    if (!host.isNullOrEmpty()) {
                        Log.d(TAG, "Resolved host name to address: $host")
                    }
                } catch (e: Exception) {
                    Log.w(TAG, "Failed to resolve host name: ${e.message}")
                }
            }
        }

        if (host.isNullOrEmpty()) {
            Log.w(TAG, "No host address found for service: ${serviceInfo.serviceName}")
            return null
        }

        return host
    }

    /**
     * Normalize an address string for output.
     *
     */
    private fun normalizeHostAddress(host: String): String {
        // Return as-is for now. If [host] contains ":" but not "." (likely IPv6) and is not already
        // enclosed in brackets, callers may add brackets when constructing host:port strings externally.
        if (host.contains(":") && !host.contains(".") && !host.startsWith("[")) {
            return host
        }
        return host
    }

    /**
     * Checks if the app has all required permissions for mDNS discovery.
     *
     * Required permissions:
     * - INTERNET
     * - ACCESS_NETWORK_STATE
     * - ACCESS_WIFI_STATE
     * - CHANGE_WIFI_MULTICAST_STATE
     * - NEARBY_WIFI_DEVICES: only checked on Android 13+
     *
     */
    private fun hasRequiredPermissions(): Boolean {
        val hasInternet = ContextCompat.checkSelfPermission(appContext, Manifest.permission.INTERNET) ==
            android.content.pm.PackageManager.PERMISSION_GRANTED
        val hasNetworkState = ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_NETWORK_STATE) ==
            android.content.pm.PackageManager.PERMISSION_GRANTED
        val hasWifiState = ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_WIFI_STATE) ==
            android.content.pm.PackageManager.PERMISSION_GRANTED
        val hasMulticastState = ContextCompat.checkSelfPermission(appContext, Manifest.permission.CHANGE_WIFI_MULTICAST_STATE) ==
            android.content.pm.PackageManager.PERMISSION_GRANTED

        val needsNearby = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        val hasNearby = if (!needsNearby) true else ContextCompat.checkSelfPermission(
            appContext,
            Manifest.permission.NEARBY_WIFI_DEVICES
        ) == android.content.pm.PackageManager.PERMISSION_GRANTED

        return hasInternet && hasNetworkState && hasWifiState && hasMulticastState && hasNearby
    }

    /**
     * Returns a comma-separated string of missing permissions for error reporting.
     */
    private fun getMissingPermissions(): String {
        val missing = mutableListOf<String>()

        if (ContextCompat.checkSelfPermission(appContext, Manifest.permission.INTERNET) !=
            android.content.pm.PackageManager.PERMISSION_GRANTED) {
            missing.add("INTERNET")
        }

        if (ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_NETWORK_STATE) !=
            android.content.pm.PackageManager.PERMISSION_GRANTED) {
            missing.add("ACCESS_NETWORK_STATE")
        }

        if (ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_WIFI_STATE) !=
            android.content.pm.PackageManager.PERMISSION_GRANTED) {
            missing.add("ACCESS_WIFI_STATE")
        }

        if (ContextCompat.checkSelfPermission(appContext, Manifest.permission.CHANGE_WIFI_MULTICAST_STATE) !=
            android.content.pm.PackageManager.PERMISSION_GRANTED) {
            missing.add("CHANGE_WIFI_MULTICAST_STATE")
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(appContext, Manifest.permission.NEARBY_WIFI_DEVICES) !=
            android.content.pm.PackageManager.PERMISSION_GRANTED) {
            missing.add("NEARBY_WIFI_DEVICES")
        }

        return missing.joinToString(", ")
    }
}
