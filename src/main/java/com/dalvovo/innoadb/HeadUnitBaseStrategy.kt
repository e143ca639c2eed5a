package com.dalvovo.innoadb

import android.content.Context
import android.content.Intent
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Shared launch part of the strategies: once a HeadUnit host is known, a local relay
 * ([LocalAapProxy]) toward its Android Auto port is opened and the phone's Android Auto app is
 * started against that relay.
 */
abstract class HeadUnitBaseStrategy(
    protected val context: Context,
    scope: CoroutineScope,
) : HeadUnitConnectionStrategy {

    interface StateListener {
        fun onConnecting()

        fun onProxyConnected()

        fun onProxyDisconnected()

        fun onLaunchTimeout()
    }

    open val TAG = "AAClientBase"
    var stateListener: StateListener? = null

    /** A child of the service scope, so stop() ends this strategy's jobs only. */
    protected val strategyScope = CoroutineScope(scope.coroutineContext + SupervisorJob(scope.coroutineContext[Job]))

    @Volatile private var proxy: LocalAapProxy? = null
    private var launchTimeoutJob: Job? = null

    /** Closes whatever waits for a HeadUnit (listeners) once a launch begins. */
    open fun stopForLaunch() {}

    /** A relay exists from the launch until cleanup, connected or not. */
    fun isLaunchActiveOrConnected(): Boolean = proxy != null

    fun hasActiveBridge(): Boolean = proxy?.hasActiveBridge() == true

    @Synchronized
    fun launchAndroidAuto(host: String) {
        // Only one launch at a time; a second trigger while one runs is dropped.
        if (isLaunchActiveOrConnected()) return
        stopForLaunch()
        stateListener?.onConnecting()

        val relay = LocalAapProxy(
            remoteHost = host,
            remotePort = AndroidAutoPreferences.getHotspotPort(context),
            network = HeadUnitWifiBinding.currentNetwork,
            listener = object : LocalAapProxy.Listener {
                override fun onConnected(localPort: Int, remoteHost: String, remotePort: Int) {
                    launchTimeoutJob?.cancel()
                    stateListener?.onProxyConnected()
                }

                override fun onDisconnected(localPort: Int, remoteHost: String, remotePort: Int, cause: String?) {
                    stateListener?.onProxyDisconnected()
                }
            },
        )
        proxy = relay
        val localPort = relay.start()
        Log.i(TAG, "Launching Android Auto through local relay port $localPort")

        // The Android Auto app gets the relay address as the extras "ip" (host) and "port" (int)
        // and connects there as if it were the HeadUnit.
        runCatching {
            context.startActivity(
                Intent(AndroidAutoWifiService.GEARHEAD_START_WIRELESS_PROJECTION)
                    .setPackage(AndroidAutoWifiService.GEARHEAD_PACKAGE)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra("ip", AndroidAutoWifiService.LOCALHOST_PROXY_HOST)
                    .putExtra("port", localPort)
            )
        }.onFailure { Log.w(TAG, "Android Auto start failed: ${it.message ?: it.javaClass.simpleName}") }

        // A launch the app never connects to is dropped and reported, so the service can retry.
        launchTimeoutJob = strategyScope.launch {
            delay(LAUNCH_TIMEOUT_MS)
            if (proxy === relay && !relay.hasActiveBridge()) {
                Log.w(TAG, "Android Auto did not connect within ${LAUNCH_TIMEOUT_MS}ms")
                cleanup(sendDisconnectSignal = false)
                stateListener?.onLaunchTimeout()
            }
        }
    }

    fun cleanup(sendDisconnectSignal: Boolean) {
        launchTimeoutJob?.cancel()
        launchTimeoutJob = null
        proxy?.stop(sendDisconnectSignal)
        proxy = null
    }

    override fun stop() {
        cleanup(sendDisconnectSignal = false)
        strategyScope.cancel()
    }

    companion object {
        private const val LAUNCH_TIMEOUT_MS = 20_000L
    }
}
