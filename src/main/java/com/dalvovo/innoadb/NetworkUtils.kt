/*
 * Finds the current Wi-Fi network's name (SSID) and its IPv4 default gateway using Android's
 * connectivity services. It returns null instead of throwing when data or permissions are missing.
 * Each public lookup first tries the network passed in, or else the active network. It then scans
 * every Wi-Fi network, and finally falls back to WifiManager's older connection and DHCP data. The
 * public methods wrap their work in runCatching, so any failure yields null. No state is kept
 * between calls, so the methods can be called in any order.
 */
package com.dalvovo.innoadb

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Build
import androidx.core.content.ContextCompat
import java.net.Inet4Address

internal object NetworkUtils {
    /**
     * Compares trimmed values without regard to case, so a current SSID of "Home " matches "home".
     * A null current SSID is compared as an empty string.
     */
    @JvmOverloads
    fun isConnectedToSsid(context: Context, expectedSsid: String, network: Network? = null): Boolean {
        val currentSsid = getCurrentWifiSsid(context, network)
        return currentSsid.orEmpty().trim().equals(expectedSsid.trim(), ignoreCase = true)
    }

    @JvmOverloads
    fun getCurrentWifiSsid(context: Context, network: Network? = null): String? {
        // Any exception becomes null, including the one from !! when there is no application
        // context.
        return runCatching {
            val appContext = context.applicationContext!!
            findWifiSsid(appContext, network)
        }.getOrNull()
    }

    // Tries the given (or active) network's transport info, then every Wi-Fi network,
    // then the legacy WifiManager connection info.
    private fun findWifiSsid(context: Context, network: Network?): String? {
        // Without one of the accepted permissions, no connectivity service is queried at all.
        if (!hasWifiIdentityPermission(context)) return null
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        // A network passed in takes priority, and the active network is used only when none is
        // given.
        val targetNetwork = network ?: runCatching { connectivityManager?.activeNetwork }.getOrNull()
        val activeCapabilities = runCatching {
            targetNetwork?.let { connectivityManager?.getNetworkCapabilities(it) }
        }.getOrNull()
        val activeSsid = try {
            // WifiInfo is read from transportInfo only on API S and above. Older devices go
            // straight to the later fallbacks.
            if (activeCapabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true &&
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
            ) {
                (activeCapabilities.transportInfo as? WifiInfo)
                    ?.ssid
                    ?.cleanWifiSsid()
                    ?.takeIf { it.isNotBlank() }
            } else {
                null
            }
        } catch (_: SecurityException) {
            // A SecurityException here ends the whole lookup with null, and no fallback is tried.
            return null
        }
        if (activeSsid != null) return activeSsid

        // The scan of all networks runs only when no network was passed in, so an explicit network
        // is never replaced by another Wi-Fi network.
        val networkSsid = if (network == null) {
            connectivityManager?.allNetworks
                ?.asSequence()
                ?.mapNotNull { candidate ->
                    val capabilities = runCatching {
                        connectivityManager.getNetworkCapabilities(candidate)
                    }.getOrNull() ?: return@mapNotNull null
                    try {
                        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) &&
                            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                        ) {
                            (capabilities.transportInfo as? WifiInfo)
                                ?.ssid
                                ?.cleanWifiSsid()
                                ?.takeIf { it.isNotBlank() }
                        } else {
                            null
                        }
                    } catch (_: SecurityException) {
                        // A SecurityException on one candidate only skips that candidate, and the
                        // scan goes on.
                        null
                    }
                }
                ?.firstOrNull()
        } else {
            null
        }
        if (networkSsid != null) return networkSsid

        // This legacy result can be an empty string after cleaning, and it is returned as is
        // rather than as null.
        val wifiManager = context.getSystemService(Context.WIFI_SERVICE) as? WifiManager
        return try {
            wifiManager
                ?.connectionInfo
                ?.ssid
                ?.cleanWifiSsid()
        } catch (_: SecurityException) {
            null
        }
    }

    /**
     * Any one of the three permissions is enough. NEARBY_WIFI_DEVICES counts only on API 33 and
     * above.
     */
    private fun hasWifiIdentityPermission(context: Context): Boolean {
        val nearbyDevicesGranted =
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.NEARBY_WIFI_DEVICES,
                ) == PackageManager.PERMISSION_GRANTED
        val fineLocationGranted =
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_FINE_LOCATION,
            ) == PackageManager.PERMISSION_GRANTED
        val coarseLocationGranted =
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_COARSE_LOCATION,
            ) == PackageManager.PERMISSION_GRANTED
        return nearbyDevicesGranted || fineLocationGranted || coarseLocationGranted
    }

    /**
     * Trims whitespace and one pair of surrounding quotes, so "\"Home\"" becomes "Home". The
     * unknown placeholder becomes empty, which the callers' isNotBlank checks then reject.
     */
    private fun String.cleanWifiSsid(): String {
        val trimmed = trim().removeSurrounding("\"")
        return if (trimmed.equals("<unknown ssid>", ignoreCase = true)) "" else trimmed
    }

    @JvmOverloads
    fun getCurrentGatewayIp(context: Context, network: Network? = null): String? {
        val appContext = context.applicationContext
        return runCatching {
            val connectivityManager =
                appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            val preferredNetwork =
                network ?: runCatching { connectivityManager?.activeNetwork }.getOrNull()
            val activeCapabilities = runCatching {
                preferredNetwork?.let { connectivityManager?.getNetworkCapabilities(it) }
            }.getOrNull()

            // The return inside let exits getCurrentGatewayIp itself, so a gateway found here
            // skips the scan and the DHCP fallback.
            if (preferredNetwork != null &&
                activeCapabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
            ) {
                getGatewayFromNetwork(connectivityManager, preferredNetwork)
                    ?.takeIf { it.isNotBlank() }
                    ?.let { return it }
            }

            // Unlike the SSID lookup, this scan also runs when an explicit network was given but
            // produced no gateway.
            connectivityManager?.allNetworks?.forEach { candidate ->
                val capabilities = runCatching {
                    connectivityManager.getNetworkCapabilities(candidate)
                }.getOrNull()
                if (capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true) {
                    getGatewayFromNetwork(connectivityManager, candidate)?.let { return it }
                }
            }

            val wifiManager =
                appContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
                    ?: return null
            // A missing dhcpInfo or a failed read is treated as 0, which means there is no
            // gateway.
            val gateway = runCatching { wifiManager.dhcpInfo?.gateway ?: 0 }.getOrDefault(0)
            if (gateway == 0) return null
            listOf(
                gateway and 0xFF,
                gateway shr 8 and 0xFF,
                gateway shr 16 and 0xFF,
                gateway shr 24 and 0xFF,
            ).joinToString(".")
        }.getOrNull()
    }

    private fun getGatewayFromNetwork(
        connectivityManager: ConnectivityManager?,
        network: Network,
    ): String? {
        val linkProperties = runCatching {
            connectivityManager?.getLinkProperties(network)
        }.getOrNull() ?: return null

        return linkProperties.routes
            ?.asSequence()
            ?.filter { runCatching { it.isDefaultRoute }.getOrDefault(false) }
            ?.filter { runCatching { it.hasGateway() }.getOrDefault(false) }
            ?.mapNotNull { route -> runCatching { route.gateway }.getOrNull() }
            ?.filterIsInstance<Inet4Address>()
            ?.firstOrNull { it.hostAddress != "0.0.0.0" }
            ?.hostAddress
    }
}
