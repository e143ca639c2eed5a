/*
 * Asks the system for a Wi-Fi network matching an SSID and optional WPA2 passphrase, then waits up
 * to 12 seconds for the callback and maps the outcome to a Result. When a network arrives, the
 * whole process is bound to it and its IPv4 default gateway is read from the link routes. The
 * singleton shares the ConnectivityManager, the registered callback and the current network as
 * state. connect clears any earlier request first, and release unregisters the callback, unbinds
 * the process and clears all three fields.
 */
package com.dalvovo.innoadb

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiNetworkSpecifier
import android.os.Build
import android.util.Log
import java.net.Inet4Address
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Connects to a HeadUnit hotspot through a WifiNetworkSpecifier request,
 * binds the process to the resulting network and reports its IPv4 default
 * gateway.
 *
 * The process stays bound to the hotspot network until [release] is called.
 */
object HeadUnitHotspotConnector {
    private const val TAG = "AAHotspotConnector"
    private const val CONNECTION_TIMEOUT_MS = 12_000L

    /**
     * Outcomes of connect. The gateway in Connected is null when no IPv4 default route exists or
     * the lookup threw.
     */
    sealed class Result {
        data class Connected(val network: Network, val gateway: String?) : Result()
        data object UserDeclined : Result()
        data object Timeout : Result()
        data object UnsupportedApi : Result()
        data class Error(val message: String) : Result()
    }

    /**
     * Volatile because the connectivity callback writes it while other threads may read it.
     */
    @Volatile var currentNetwork: Network? = null
        private set

    /**
     * These are set only while a request is live, and release needs both of them to unregister.
     */
    private var connectivityManager: ConnectivityManager? = null
    private var activeCallback: ConnectivityManager.NetworkCallback? = null

    suspend fun connect(
        context: Context,
        ssid: String,
        password: String,
    ): Result {
        if (ssid.isBlank()) return Result.Error("HeadUnit SSID is empty")
        // WifiNetworkSpecifier exists only from API 29 (Q), so older devices get UnsupportedApi
        // before any request is made.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return Result.UnsupportedApi

        // Clears any earlier callback and binding, so at most one request is registered at a time.
        release()

        val appContext = context.applicationContext
        val cm = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        connectivityManager = cm

        val specifier = WifiNetworkSpecifier.Builder()
            .setSsid(ssid)
            .apply { if (password.isNotBlank()) setWpa2Passphrase(password) }
            .build()

        val request = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .setNetworkSpecifier(specifier)
            .build()

        Log.i(TAG, "Requesting HeadUnit hotspot connection: $ssid")
        // If nothing resumes within 12 s, the suspension is cancelled and release runs. The null
        // result then falls through to the run block below.
        return withTimeoutOrNull(CONNECTION_TIMEOUT_MS) {
            suspendCancellableCoroutine { cont ->
                val callback = object : ConnectivityManager.NetworkCallback() {
                    override fun onAvailable(network: Network) {
                        currentNetwork = network
                        bindProcessToNetwork(cm, network)
                        val gateway = gatewayFor(cm, network)
                        Log.i(TAG, "HeadUnit hotspot available: network=$network gateway=$gateway")
                        // The callback stays registered after resuming, so onAvailable may fire
                        // again. The isActive check keeps later calls from resuming twice, though
                        // they still update currentNetwork and the binding.
                        if (cont.isActive) cont.resume(Result.Connected(network, gateway))
                    }

                    override fun onLost(network: Network) {
                        // Losing the network does not release it, so the process stays bound to
                        // the lost network until release or the next connect.
                        if (currentNetwork == network) {
                            Log.w(TAG, "HeadUnit hotspot network lost; staying bound until stop/restart: $network")
                        }
                    }

                    override fun onUnavailable() {
                        Log.w(TAG, "HeadUnit hotspot unavailable or user declined: $ssid")
                        release()
                        if (cont.isActive) cont.resume(Result.UserDeclined)
                    }
                }
                activeCallback = callback
                // Covers the timeout path as well, since withTimeoutOrNull cancels this coroutine.
                cont.invokeOnCancellation { release() }
                try {
                    cm.requestNetwork(request, callback)
                } catch (e: Exception) {
                    Log.w(TAG, "HeadUnit hotspot request failed: ${e.message ?: e.javaClass.simpleName}", e)
                    release()
                    if (cont.isActive) cont.resume(Result.Error(e.message ?: e.javaClass.simpleName))
                }
            }
        } ?: run {
            Log.w(TAG, "HeadUnit hotspot connection timed out: $ssid")
            // This second release finds the fields already cleared by the cancellation handler, so
            // it does nothing.
            release()
            Result.Timeout
        }
    }

    fun release() {
        val cm = connectivityManager
        val callback = activeCallback
        if (cm != null && callback != null) {
            // A failed unregister is only logged, so the unbinding and field clearing below still
            // run.
            runCatching { cm.unregisterNetworkCallback(callback) }
                .onFailure { Log.w(TAG, "unregisterNetworkCallback failed: ${it.message ?: it.javaClass.simpleName}") }
        }
        // Passing null removes the process-wide network binding.
        if (cm != null) bindProcessToNetwork(cm, null)
        activeCallback = null
        connectivityManager = null
        currentNetwork = null
    }

    private fun bindProcessToNetwork(cm: ConnectivityManager, network: Network?) {
        try {
            cm.bindProcessToNetwork(network)
        } catch (e: Exception) {
            Log.w(TAG, "bindProcessToNetwork failed: ${e.message ?: e.javaClass.simpleName}")
        }
    }

    /**
     * Returns the host address of the first default route with an IPv4 gateway. It returns null
     * when there are no link properties, no such route, or the lookup throws.
     */
    private fun gatewayFor(cm: ConnectivityManager, network: Network): String? = runCatching {
        val props = cm.getLinkProperties(network)
        props?.routes
            ?.firstOrNull { it.isDefaultRoute && it.gateway is Inet4Address }
            ?.gateway
            ?.hostAddress
    }.onFailure { Log.w(TAG, "Gateway lookup failed: ${it.message ?: it.javaClass.simpleName}") }
        .getOrNull()
}
