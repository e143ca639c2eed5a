/*
 * Holds at most one network request at a time, and binds or unbinds the whole process as
 * ConnectivityManager reports the matching network. start registers the callback, onAvailable and
 * onLost keep currentNetwork and the process binding in step, and stop undoes both. start and stop
 * are synchronized on the object. currentNetwork is volatile because callbacks write it on another
 * thread.
 */
package com.dalvovo.innoadb

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.util.Log

/**
 * Head unit 전용: 인터넷 capability를 요구하지 않는 Wi-Fi 네트워크를 요청하고,
 * 사용 가능해지면 프로세스를 그 네트워크에 통째로 bind 한다.
 *
 * 종료 시 [stop]으로 release + unregister 한다.
 */
object HeadUnitWifiBinding {
    private const val TAG = "AAWifiBinding"

    @Volatile
    var currentNetwork: Network? = null
        private set

    private var connectivityManager: ConnectivityManager? = null
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    @Synchronized
    fun start(context: Context) {
        // A repeated start is ignored while a callback is held, so only one request is active;
        // after a failed request or a stop, start can run again.
        if (networkCallback != null) return
        val cm = context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        connectivityManager = cm
        val request = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                Log.i(TAG, "Wi-Fi/no-internet network available for HeadUnit: $network")
                currentNetwork = network
                bindProcessToNetwork(cm, network)
            }

            override fun onLost(network: Network) {
                // Only the network that onAvailable stored may unbind the process; the loss of any
                // other network is ignored.
                if (currentNetwork == network) {
                    Log.i(TAG, "Wi-Fi/no-internet binding lost: $network")
                    currentNetwork = null
                    bindProcessToNetwork(cm, null)
                }
            }
        }
        // The callback is stored before requestNetwork, so the catch below clears it again when
        // the request is refused.
        networkCallback = cb
        try {
            cm.requestNetwork(request, cb)
        } catch (e: SecurityException) {
            Log.e(TAG, "requestNetwork failed: ${e.message}", e)
            networkCallback = null
            connectivityManager = null
        }
    }

    @Synchronized
    fun stop(context: Context) {
        // If start never stored a manager, a fresh lookup is used, so stop can still clear the
        // process binding.
        val cm = connectivityManager
            ?: (context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager)
        val cb = networkCallback
        if (cm != null && cb != null) {
            try {
                cm.unregisterNetworkCallback(cb)
            } catch (e: Exception) {
                Log.w(TAG, "unregisterNetworkCallback failed: ${e.message}", e)
            }
        }
        // Cleared even when unregistering failed, so a later start registers a new callback.
        networkCallback = null
        if (cm != null) {
            bindProcessToNetwork(cm, null)
        }
        currentNetwork = null
        connectivityManager = null
    }

    private fun bindProcessToNetwork(cm: ConnectivityManager, network: Network?) {
        // Failures are logged rather than thrown, so the callbacks and stop still finish updating
        // their state.
        try { cm.bindProcessToNetwork(network) } catch (e: Exception) {
            Log.w(TAG, "bindProcessToNetwork failed: ${e.message}", e)
        }
    }
}
