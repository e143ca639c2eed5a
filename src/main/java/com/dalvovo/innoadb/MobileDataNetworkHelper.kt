package com.dalvovo.innoadb

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL

object MobileDataNetworkHelper {

    private const val TAG = "MobileDataNetwork"

    // Used to detect whether the cellular path has a working internet gateway.
    private const val CONNECTIVITY_CHECK_URL = "https://clients3.google.com/generate_204"

    fun openHttpConnection(context: Context, url: URL): HttpURLConnection {
        val appContext = context.applicationContext
        val network = findBestMobileNetwork(appContext)
        // Without a cellular network the request uses the default route, such as Wi-Fi.
        return if (network != null) {
            Log.i(TAG, "Opening HTTP connection via mobile data: $url")
            // This binds the socket to the cellular network even when another network is the
            // system default.
            network.openConnection(url) as HttpURLConnection
        } else {
            Log.i(TAG, "Opening HTTP connection via default network: $url")
            url.openConnection() as HttpURLConnection
        }
    }

    /**
     * Returns true if Android exposes at least one cellular network with internet capability, or
     * otherwise if the active network has internet capability. It does not prove that the app
     * itself can currently reach the internet over that link.
     */
    fun hasInternetNetwork(context: Context): Boolean {
        val appContext = context.applicationContext
        val cm = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        val mobileNetwork = findBestMobileNetwork(appContext)
        // A cellular network counts here even when it is not validated.
        if (mobileNetwork != null) return true
        // Any ConnectivityManager exception is treated as having no network.
        val active = runCatching { cm.activeNetwork }.getOrNull() ?: return false
        val capabilities = runCatching { cm.getNetworkCapabilities(active) }.getOrNull() ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    /**
     * Returns the most suitable cellular network with internet capability, preferring networks
     * that are also VALIDATED.
     */
    @Suppress("DEPRECATION")
    fun findBestMobileNetwork(context: Context): Network? {
        val cm = context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return null
        return runCatching {
            // allNetworks is deprecated, hence the suppression. Any failure while listing gives an
            // empty list and a null result.
            cm.allNetworks.asSequence()
                .mapNotNull { network ->
                    val capabilities = runCatching { cm.getNetworkCapabilities(network) }.getOrNull() ?: return@mapNotNull null
                    if (!capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) return@mapNotNull null
                    if (!capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) return@mapNotNull null
                    network to capabilities
                }
                .toList()
        }.getOrDefault(emptyList()).let { candidates ->
            candidates.firstOrNull { (_, capabilities) ->
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            }?.first ?: candidates.firstOrNull()?.first
        }
    }

    /**
     * A real reachability probe over the selected cellular network.
     */
    fun canReachInternetOverMobile(context: Context, timeoutMs: Int = 2_500): Boolean {
        val network = findBestMobileNetwork(context) ?: return false
        // Each timeout applies separately, so connect plus read can take about 2 × timeoutMs. Any
        // exception yields false.
        return runCatching {
            val connection = network.openConnection(URL(CONNECTIVITY_CHECK_URL)) as HttpURLConnection
            connection.requestMethod = "GET"
            connection.connectTimeout = timeoutMs
            connection.readTimeout = timeoutMs
            // Redirects are not followed, so a 3xx from a captive portal counts as unreachable.
            connection.instanceFollowRedirects = false
            connection.setRequestProperty("Cache-Control", "no-cache")
            try {
                val code = connection.responseCode
                // Any 2xx counts as reachable, not only 204.
                code == 204 || code in 200..299
            } finally {
                connection.disconnect()
            }
        }.getOrDefault(false)
    }
}
