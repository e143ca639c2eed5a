/*
 * Runs a foreground service that keeps a head-unit Wi-Fi connection strategy alive, and turns
 * start, stop, toggle and open-app intents into changes of that strategy. Start actions store any
 * SSID, password or host overrides and enable the helper flag in AndroidAutoPreferences before a
 * HeadUnitHotspotTabletStrategy is created. The strategy reports back through StateListener
 * callbacks, which update the notification and widgets, mark the connection stable after a delay,
 * or schedule a delayed restart. The shared state is the preference flags (helper enabled, widget
 * connected), manualStopRequested, and the jobs on serviceScope. Stop paths set
 * manualStopRequested first so that pending jobs and late callbacks see it and do nothing.
 */
package com.dalvovo.innoadb

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.wifi.WifiManager
import android.os.IBinder
import android.os.PowerManager
import android.os.SystemClock
import android.util.Log
import android.widget.Toast

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Registers itself as the strategy's state listener, so every connection event for the running
 * strategy arrives in the callbacks below.
 */
class AndroidAutoWifiService : Service(), HeadUnitBaseStrategy.StateListener {

    /**
     * Reference counted and acquired once in setupLocks. releaseLocks releases it once, and only
     * while it is held.
     */
    private var multicastLock: WifiManager.MulticastLock? = null
    /**
     * Created in setupLocks but only acquired when a strategy starts, with a timeout, so a lost
     * release cannot hold the CPU awake for good.
     */
    private var wakeLock: PowerManager.WakeLock? = null
        /**
         * SupervisorJob keeps a failing child coroutine from cancelling its siblings. onDestroy
         * cancels the whole scope, which ends every job launched below.
         */
        private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        private var stableConnectedJob: Job? = null
        private var retryJob: Job? = null
        private var widgetPulseJob: Job? = null
        /**
         * Timestamp from elapsedRealtime taken at the last proxy connect. It gives the uptime when
         * the proxy disconnects, and it acts as a generation token for the stable-connection job.
         */
        @Volatile private var proxyConnectedAtMs: Long = 0L
        /**
         * Time of the last START that passed the debounce. Starts it rejected do not move it.
         */
        @Volatile private var lastStartAtMs: Long = 0L

        /**
         * Non-null from startSelectedStrategy until cleanupCurrentStrategy. While it is set, a new
         * START is ignored.
         */
        private var currentStrategy: HeadUnitConnectionStrategy? = null

        /**
         * Set by hardStop and cleared only by the start actions. startSelectedStrategy, the stable
         * and retry jobs, the widget pulse and the disconnect and timeout callbacks all check it
         * and bail out.
         */
        internal val manualStopRequested = java.util.concurrent.atomic.AtomicBoolean(false)
        /**
         * One-shot flag. cleanupCurrentStrategy sets it and onProxyDisconnected consumes it, so
         * the disconnect caused by our own teardown does not trigger a reconnect.
         */
        private val ignoreNextProxyDisconnectRetry = java.util.concurrent.atomic.AtomicBoolean(false)

    /**
     * Enters the foreground right away, because the companion helpers start this service with
     * startForegroundService. liveContext is set first so that isRunning and isConnected can
     * answer.
     */
    override fun onCreate() {
        super.onCreate()
        liveContext = applicationContext
        setupLocks()
        createNotificationChannel()
        startForeground(NOTIFICATION_ID, buildNotification("Android Auto helper ready"))
    }

    /**
     * The helper flag decides the return value: START_STICKY asks the system to recreate the
     * service after it is killed, and START_NOT_STICKY lets it stay dead.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val action = intent?.action

        // A system restart after START_STICKY delivers a null intent, which this branch covers
        // together with an intent that has no action.
        if (action == null) {
            // System restored service with null intent. Only auto-restore if helper is enabled.
            if (AndroidAutoPreferences.shouldAutoStartHotspotHelper(applicationContext)) {
                // The check on currentStrategy keeps a restore from starting a second strategy
                // next to one that is running.
                if (currentStrategy == null) {
                    Log.i(TAG, "Service restored by system; resuming HeadUnit strategy")
                    startSelectedStrategy("system-restore")
                } else {
                    Log.i(TAG, "Null restore intent ignored because HeadUnit strategy is already active")
                }
                return START_STICKY
            }
            return START_NOT_STICKY
        }

        // The toggle recurses with a copy of the intent, so its extras still reach
        // applyStartIntentOverrides when it turns into a start.
        when (action) {
            // Toggles the helper by its own flag: enabled stops it, disabled starts it.
            ACTION_HELPER_TOGGLE -> return onStartCommand(
                Intent(intent!!).setAction(
                    if (AndroidAutoPreferences.shouldAutoStartHotspotHelper(applicationContext)) ACTION_STOP else ACTION_START
                ),
                flags,
                startId
            )

            ACTION_OPEN_HEADUNIT_APP -> {
                openHeadUnitAndroidAutoApp(startId)
                // An open-only request does not make the service sticky while the helper is
                // disabled.
                return if (AndroidAutoPreferences.shouldAutoStartHotspotHelper(applicationContext)) {
                    START_STICKY
                } else {
                    START_NOT_STICKY
                }
            }

            ACTION_START_HOTSPOT_HELPER,
            ACTION_MONITOR_START,
            ACTION_HELPER_START,
            ACTION_START -> {
                // This must be cleared before handleStartRequest, because startSelectedStrategy
                // returns at once while a manual stop is flagged.
                manualStopRequested.set(false)

                applyStartIntentOverrides(intent!!)
                // The flag is enabled here because startSelectedStrategy refuses to run while the
                // helper is disabled.
                AndroidAutoPreferences.setHotspotAutoStartEnabled(applicationContext, true)

                // The action string becomes the log source. The Boolean result is not used, so
                // shortcuts and widgets are refreshed even when the start is debounced or ignored.
                handleStartRequest(action)
                AndroidAutoLauncherShortcuts.publish(applicationContext)
                updateWidgets()

                return START_STICKY
            }

            ACTION_MONITOR_STOP,
            ACTION_HELPER_STOP,
            ACTION_STOP -> {
                hardStop("stop-action")

                return START_NOT_STICKY
            }
        }

        // An unknown action changes nothing and keeps the service sticky.
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * liveContext is cleared first so the companion reports not running. No disconnect signal is
     * sent on this path. The scope is cancelled before updateWidgets, so any pulse job launched
     * there starts out already cancelled.
     */
    override fun onDestroy() {
        Log.i(TAG, "Service destroyed; cleaning up HeadUnit strategy")
        liveContext = null
        cleanupCurrentStrategy(sendDisconnectSignal = false)
        HeadUnitWifiBinding.stop(this)
        releaseLocks()
        serviceScope.cancel()
        updateWidgets()
        super.onDestroy()
    }

    /**
     * Any override present triggers a full save. Each missing part falls back to the stored value.
     * Example: only ssid "Car" given → stored password and host kept. An empty password string
     * counts as given and replaces the stored one. The stored port is always DEFAULT_PORT.
     */
    private fun applyStartIntentOverrides(intent: Intent) {
        val requestedSsid = intent.getStringExtra(EXTRA_SSID)?.trim()
        val requestedPassword = intent.getStringExtra(EXTRA_PASSWORD)
        val requestedHost = intent.getStringExtra(EXTRA_HOST)?.trim().orEmpty()

        // A blank SSID, a missing password and a blank host together mean there is nothing to
        // override, and the stored config is left untouched.
        if (requestedSsid.isNullOrBlank() && requestedPassword == null && requestedHost.isBlank()) {
            return
        }

        val nextSsid = requestedSsid
            ?.takeIf { it.isNotBlank() }
            ?: AndroidAutoPreferences.getHotspotSsid(applicationContext)
        val nextPassword = requestedPassword
            ?: AndroidAutoPreferences.getHotspotPassword(applicationContext)
        val nextHost = requestedHost
            .takeIf { it.isNotBlank() }
            ?: AndroidAutoPreferences.getHotspotHost(applicationContext)

        AndroidAutoPreferences.setHotspotConfig(
            context = applicationContext,
            ssid = nextSsid,
            password = nextPassword,
            host = nextHost,
            port = DEFAULT_PORT,
            autoStart = true
        )

        // The password is kept out of the log line.
        Log.i(
            TAG,
            "Applied START config override. ssid=${nextSsid.ifBlank { "<blank>" }} host=${nextHost.ifBlank { "auto" }}"
        )
    }

    /**
     * Example: lastStartAtMs = 10_000 and a start at 10_600 → 600 < 1000, so it is rejected. A
     * start at 11_200 passes.
     */
    private fun handleStartRequest(source: String): Boolean {
        val now = SystemClock.elapsedRealtime()
        if (now - lastStartAtMs < START_DEBOUNCE_MS) {
            Log.w(TAG, "START ignored because it arrived too soon after previous START")
            return false
        }
        // The timestamp is updated before the already-active check, so an ignored start still
        // restarts the debounce window.
        lastStartAtMs = now

        // A pending retry counts as active, because it will start a strategy itself once its delay
        // ends.
        if (currentStrategy != null || retryJob?.isActive == true) {
            Log.i(TAG, "START from $source ignored because HeadUnit strategy is already active")
            return false
        }

        Log.i(TAG, "START requested from $source; starting HeadUnit strategy")
        // Clears the state left from any earlier connection so the widget shows "not connected"
        // until the new strategy proves stable.
        stableConnectedJob?.cancel()
        stableConnectedJob = null
        AndroidAutoPreferences.setWidgetConnectionActive(applicationContext, false)
        startSelectedStrategy(source)
        return true
    }

    /**
     * The wake lock and Wi-Fi binding are taken before the strategy exists. The listener is
     * attached before start() so that no early callback is missed.
     */
    internal fun startSelectedStrategy(source: String) {
        if (manualStopRequested.get()) return

        if (!AndroidAutoPreferences.shouldAutoStartHotspotHelper(applicationContext)) {
            Log.i(TAG, "Strategy start ignored from $source because helper is disabled")
            return
        }

        acquireWakeLock()
        updateNotification("Searching for HeadUnit...", ongoing = true)
        HeadUnitWifiBinding.start(this)

        val strategy = HeadUnitHotspotTabletStrategy(
            context = this,
            scope = serviceScope
        )

        strategy.stateListener = this
        currentStrategy = strategy

        Log.i(TAG, "Starting HeadUnit Hotspot Tablet strategy from $source")
        strategy.start()
        updateWidgets()
    }

    /**
     * Only a HeadUnitBaseStrategy gets the bridge check and cleanup. stop() runs on any strategy,
     * and the field is cleared so a later start is not blocked.
     */
    internal fun cleanupCurrentStrategy(sendDisconnectSignal: Boolean) {
        val strategy = currentStrategy as? HeadUnitBaseStrategy

        // Service-driven cleanup can close the local AA proxy before the
        // disconnect callback reaches us. That callback must not schedule a
        // retry or the service immediately starts the strategy again.
        if (strategy?.hasActiveBridge() == true) {
            ignoreNextProxyDisconnectRetry.set(true)
        }

        strategy?.cleanup(sendDisconnectSignal)
        currentStrategy?.stop()
        currentStrategy = null
    }

    /**
     * Order matters: manualStopRequested goes first so that running jobs and late callbacks exit.
     * Then jobs are cancelled, the flags are turned off, the strategy is torn down with a
     * disconnect signal, and the notification and service are dropped.
     */
    private fun hardStop(reason: String) {
        Log.i(TAG, "Hard STOP requested: $reason")
        manualStopRequested.set(true)

        retryJob?.cancel()
        retryJob = null

        stableConnectedJob?.cancel()
        stableConnectedJob = null

        widgetPulseJob?.cancel()
        widgetPulseJob = null

        headUnitAppOpenJob?.cancel()
        headUnitAppOpenJob = null

        AndroidAutoPreferences.setHotspotAutoStartEnabled(applicationContext, false)
        AndroidAutoPreferences.setWidgetConnectionActive(applicationContext, false)
        AndroidAutoLauncherShortcuts.publish(applicationContext)

        // sendDisconnectSignal = true here, unlike the retry and destroy paths.
        cleanupCurrentStrategy(sendDisconnectSignal = true)
        HeadUnitWifiBinding.stop(this)
        releaseLocks()
        updateWidgets()

        // Failures while leaving the foreground or cancelling the notification are swallowed, so
        // stopSelf is still reached.
        try {
            stopForeground(STOP_FOREGROUND_REMOVE)
        } catch (_: Throwable) {
        }

        try {
            val nm = getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
            nm?.cancel(NOTIFICATION_ID)
        } catch (_: Throwable) {
        }

        stopSelf()
    }

    private var headUnitAppOpenJob: Job? = null
    /**
     * Holds the start id of the latest open request. stopSelfResult stops the service only if that
     * id is still the newest start.
     */
    @Volatile private var headUnitAppOpenStartId: Int = 0

    /**
     * The start id is stored before the busy check, so a repeated request while a job runs still
     * updates the id used for stopSelfResult.
     */
    private fun openHeadUnitAndroidAutoApp(startId: Int) {
        headUnitAppOpenStartId = startId

        if (headUnitAppOpenJob?.isActive == true) {
            Log.i(TAG, "AA Open ignored because a Telnet open operation is already running")
            return
        }

        updateNotification("Opening HeadUnit Android Auto...", ongoing = true)
        headUnitAppOpenJob = serviceScope.launch {
            runCatching {
                HeadUnitDebugActions.openPackageUsingAppsInstallFlow(
                    context = applicationContext,
                    packageName = HEADUNIT_ANDROID_AUTO_PACKAGE
                ) { message -> Log.d(TAG, "AA Open: $message") }
            }.onSuccess {
                Log.i(TAG, "AA Open command completed for $HEADUNIT_ANDROID_AUTO_PACKAGE")
                // Toasts are posted on the Main dispatcher because the job itself runs on an IO
                // thread.
                serviceScope.launch(Dispatchers.Main) {
                    Toast.makeText(applicationContext, "AA Open command sent", Toast.LENGTH_SHORT).show()
                }
            }.onFailure { error ->
                Log.e(TAG, "AA Open command failed for $HEADUNIT_ANDROID_AUTO_PACKAGE", error)
                // Falls back to the exception class name when the message is null or blank.
                val message = error.message?.takeIf { it.isNotBlank() } ?: error.javaClass.simpleName
                serviceScope.launch(Dispatchers.Main) {
                    Toast.makeText(applicationContext, "AA Open failed: $message", Toast.LENGTH_LONG).show()
                }
            }

            // Cleared inside the job so the next request can launch a new one.
            headUnitAppOpenJob = null

            // Once the open completes, a running helper gets its status notification back, chosen
            // by the connected flag. Otherwise the service leaves the foreground and stops.
            if (AndroidAutoPreferences.shouldAutoStartHotspotHelper(applicationContext)) {
                val notificationText = if (AndroidAutoPreferences.isWidgetConnectionActive(applicationContext)) {
                    "Android Auto connected"
                } else {
                    "Searching for HeadUnit..."
                }
                updateNotification(notificationText, ongoing = true)
            } else {
                try {
                    stopForeground(STOP_FOREGROUND_REMOVE)
                } catch (_: Throwable) {
                }
                stopSelfResult(headUnitAppOpenStartId)
            }
        }
    }

    // StateListener

    override fun onConnecting() {
        // The connection is marked inactive during connecting, which keeps the widget pulse
        // running.
        AndroidAutoPreferences.setWidgetConnectionActive(applicationContext, false)
        updateNotification("Starting Android Auto...", ongoing = true)
        updateWidgets()
    }

    /**
     * Example: connect at 5_000 → the job checks at 6_800. If a reconnect at 6_000 has changed the
     * stamp, the older job leaves the flag alone.
     */
    override fun onProxyConnected() {
        proxyConnectedAtMs = SystemClock.elapsedRealtime()
        stableConnectedJob?.cancel()
        updateNotification("Android Auto connecting...", ongoing = true)

        val connectedAtMs = proxyConnectedAtMs
        stableConnectedJob = serviceScope.launch {
            delay(CONNECTION_STABLE_MS)

            // The flag is set only if, after the delay, there was no stop, the helper is still
            // enabled and no newer connect has taken place.
            if (!manualStopRequested.get() &&
                AndroidAutoPreferences.shouldAutoStartHotspotHelper(applicationContext) &&
                proxyConnectedAtMs == connectedAtMs
            ) {
                AndroidAutoPreferences.setWidgetConnectionActive(applicationContext, true)
                updateNotification("Android Auto connected", ongoing = true)
                updateWidgets()
            }
        }
}

    override fun onProxyDisconnected() {
        // If no connect was ever seen, proxyConnectedAtMs is 0 and upMs becomes the whole time
        // since boot.
        val upMs = SystemClock.elapsedRealtime() - proxyConnectedAtMs
        stableConnectedJob?.cancel()
        stableConnectedJob = null
        AndroidAutoPreferences.setWidgetConnectionActive(applicationContext, false)
        updateWidgets()

        // getAndSet clears the flag, so exactly one disconnect is suppressed. It runs before the
        // stop check so that the flag is consumed either way.
        if (ignoreNextProxyDisconnectRetry.getAndSet(false)) {
            Log.i(TAG, "Proxy disconnected during service-controlled cleanup; retry suppressed")
            return
        }

        if (manualStopRequested.get() ||
            !AndroidAutoPreferences.shouldAutoStartHotspotHelper(applicationContext)) {
            Log.i(TAG, "Proxy disconnected and helper is stopped")
            return
        }

        // Example: connected at 20_000 and disconnected at 22_500 → upMs = 2_500 < 4_000, so this
        // is an early disconnect. Only the log text differs, and both cases reconnect.
        val startupDisconnect = upMs in 0L until STARTUP_DISCONNECT_GRACE_MS
        if (startupDisconnect) {
            Log.i(TAG, "Early startup proxy disconnect (${upMs}ms); restarting HeadUnit strategy")
        } else {
            Log.i(TAG, "AA proxy disconnected; restarting HeadUnit strategy")
        }
        updateNotification("Android Auto disconnected. Reconnecting...", ongoing = true)
        scheduleReconnect("proxy-disconnect")
    }

    /**
     * A manual stop makes the timeout a no-op. A disabled helper does the same by skipping the
     * branch.
     */
    override fun onLaunchTimeout() {
        if (manualStopRequested.get()) return

        if (AndroidAutoPreferences.shouldAutoStartHotspotHelper(applicationContext)) {
            AndroidAutoPreferences.setWidgetConnectionActive(applicationContext, false)
            updateNotification("Waiting for HeadUnit...", ongoing = true)
            updateWidgets()
            scheduleReconnect("launch-timeout")
        }
    }

    /**
     * Only one retry is pending at a time, and later requests are dropped while it waits.
     */
    private fun scheduleReconnect(reason: String) {
        if (retryJob?.isActive == true) return

        retryJob = serviceScope.launch {
            Log.i(TAG, "Reconnect scheduled from $reason in ${RECONNECT_DELAY_MS}ms")
            delay(RECONNECT_DELAY_MS)

            // The flags are checked again after the delay, because a stop may have arrived in
            // between.
            if (!manualStopRequested.get() &&
                AndroidAutoPreferences.shouldAutoStartHotspotHelper(applicationContext)
            ) {
                // The old strategy is torn down without a disconnect signal, and the Wi-Fi binding
                // is stopped before startSelectedStrategy starts both again.
                cleanupCurrentStrategy(sendDisconnectSignal = false)
                HeadUnitWifiBinding.stop(this@AndroidAutoWifiService)
                startSelectedStrategy("retry/$reason")
            }
        }
    }

    // Resource Management (Locks & Wake)

    private fun setupLocks() {
        // Any failure is logged and leaves one or both locks null. Later calls reach them through
        // ?. and skip them.
        try {
            val wm = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            multicastLock = wm.createMulticastLock("InnoAA:MulticastLock").apply {
                setReferenceCounted(true)
                acquire()
            }
            
            val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "InnoAA:WakeLock")
            
            Log.i(TAG, "Locks initialized")
        } catch (t: Throwable) {
            Log.w(TAG, "Failed to initialize locks: ${t.message ?: t.javaClass.simpleName}")
        }
    }

    private fun acquireWakeLock() {
        try {
            wakeLock?.let {
                // The isHeld check keeps repeated starts from stacking acquisitions. The timeout
                // releases the lock by itself after 600000 ms.
                if (!it.isHeld) it.acquire(WAKE_LOCK_TIMEOUT_MS)
            }
        } catch (_: Throwable) { }
    }

    private fun releaseLocks() {
        // Each release sits in its own try, so a failure on the wake lock does not keep the
        // multicast lock from being released.
        try { if (wakeLock?.isHeld == true) wakeLock?.release() } catch (_: Throwable) { }
        try { if (multicastLock?.isHeld == true) multicastLock?.release() } catch (_: Throwable) { }
    }

    private fun updateWidgets() {
        try {
            AndroidAutoWidgetController.updateAllWidgets(applicationContext)
        } catch (_: Throwable) {
        }
        updateWidgetPulseLoop()
    }

    /**
     * The pulse runs only while the helper is enabled, not connected and not manually stopped.
     * Otherwise any running pulse is cancelled.
     */
    private fun updateWidgetPulseLoop() {
        val shouldPulse = AndroidAutoPreferences.shouldAutoStartHotspotHelper(applicationContext) &&
            !AndroidAutoPreferences.isWidgetConnectionActive(applicationContext) &&
            !manualStopRequested.get()

        if (!shouldPulse) {
            widgetPulseJob?.cancel()
            widgetPulseJob = null
            return
        }

        if (widgetPulseJob?.isActive == true) {
            return
        }

        widgetPulseJob = serviceScope.launch {
            // The loop re-reads the same conditions on every pass, so it ends by itself once the
            // connection becomes stable or the helper is disabled.
            while (
                AndroidAutoPreferences.shouldAutoStartHotspotHelper(applicationContext) &&
                !AndroidAutoPreferences.isWidgetConnectionActive(applicationContext) &&
                !manualStopRequested.get()
            ) {
                try {
                    AndroidAutoWidgetController.updateAllWidgets(applicationContext)
                } catch (_: Throwable) {
                }
                delay(WIDGET_PULSE_UPDATE_MS)
            }
        }
    }

    // Notification Logic

    private fun updateNotification(text: String, ongoing: Boolean = true) {
        // Notifying with the foreground NOTIFICATION_ID replaces the foreground notification's
        // content in place.
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return
        nm.notify(NOTIFICATION_ID, buildNotification(text, ongoing))
    }

    private fun buildNotification(text: String, ongoing: Boolean = true): Notification {
        // Request codes 0 and 1 keep the service and activity PendingIntents apart. The STOP
        // action delivers stopIntent, which reaches hardStop.
        val stopPendingIntent = PendingIntent.getService(
            this, 0, stopIntent(this), 
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val openAppPendingIntent = PendingIntent.getActivity(
            this, 1, 
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        return NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
            .setContentTitle("InnoHeadUnit Android Auto")
            .setContentText(text)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setOngoing(ongoing)
            .setContentIntent(openAppPendingIntent)
            .addAction(android.R.drawable.ic_menu_close_clear_cancel, "STOP", stopPendingIntent)
            .build()
    }

    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            NOTIFICATION_CHANNEL_ID, 
            "Android Auto Helper", 
            NotificationManager.IMPORTANCE_LOW
        )
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
    }

    companion object {
        private const val TAG = "AAClientService"
        private const val NOTIFICATION_CHANNEL_ID = "android_auto_helper"
        private const val NOTIFICATION_ID = 5288
        /**
         * 600000 ms is ten minutes, the upper bound on each wake lock acquisition.
         */
        private const val WAKE_LOCK_TIMEOUT_MS = 600000L
        private const val RECONNECT_DELAY_MS = 1500L
        /**
         * How long a proxy connection must last before it is reported as connected.
         */
        private const val CONNECTION_STABLE_MS = 1800L
        /**
         * A disconnect within this many ms of the connect is logged as an early startup
         * disconnect.
         */
        private const val STARTUP_DISCONNECT_GRACE_MS = 4000L
        private const val WIDGET_PULSE_UPDATE_MS = 650L
        private const val START_DEBOUNCE_MS = 1000L
        private const val HEADUNIT_ANDROID_AUTO_PACKAGE = "com.dalvovo.ghu"

        const val DEFAULT_PORT = 5288
        const val LOCALHOST_PROXY_HOST = "127.0.0.1"
        const val GEARHEAD_PACKAGE = "com.google.android.projection.gearhead"
        const val GEARHEAD_START_WIRELESS_PROJECTION = "com.google.android.projection.gearhead.START_WIRELESS_PROJECTION"
        
        const val ACTION_START_HOTSPOT_HELPER = "com.dalvovo.innoadb.androidauto.START_HOTSPOT_HELPER"
        const val ACTION_OPEN_HEADUNIT_APP = "com.dalvovo.innoadb.androidauto.OPEN_HEADUNIT_APP"
        const val ACTION_MONITOR_START = "com.dalvovo.innoadb.androidauto.MONITOR_START"
        const val ACTION_MONITOR_STOP = "com.dalvovo.innoadb.androidauto.MONITOR_STOP"
        const val ACTION_START = "com.dalvovo.innoadb.androidauto.START"
        const val ACTION_STOP = "com.dalvovo.innoadb.androidauto.STOP"
        const val ACTION_HELPER_TOGGLE = "com.dalvovo.innoadb.helpercore.ACTION_TOGGLE"
        const val ACTION_HELPER_START = "com.dalvovo.innoadb.helpercore.ACTION_START"
        const val ACTION_HELPER_STOP = "com.dalvovo.innoadb.helpercore.ACTION_STOP"

        /** The running service's application context; null while no service runs. */
        @Volatile private var liveContext: Context? = null

        /** The helper is enabled (the service's own flag) while the service runs. */
        fun isRunning(): Boolean =
            liveContext?.let { AndroidAutoPreferences.shouldAutoStartHotspotHelper(it) } == true

        /** The service's own connected flag, read while the service runs. */
        fun isConnected(): Boolean =
            liveContext?.let { AndroidAutoPreferences.isWidgetConnectionActive(it) } == true

        private const val EXTRA_HOST = "host"
        private const val EXTRA_PORT = "port"
        private const val EXTRA_AUTO_DETECT_HOST = "auto_detect_host"
        private const val EXTRA_SSID = "ssid"
        private const val EXTRA_PASSWORD = "password"

        /**
         * Sends ACTION_START with a host and port. In onStartCommand only the host reaches
         * applyStartIntentOverrides.
         */
        fun startIntent(context: Context, host: String, port: Int = DEFAULT_PORT): Intent =
            Intent(context, AndroidAutoWifiService::class.java).apply {
                action = ACTION_START
                putExtra(EXTRA_HOST, host)
                putExtra(EXTRA_PORT, port)
            }

        /**
         * Sends ACTION_START without a host, so the stored config is not overridden.
         */
        fun autoDetectStartIntent(context: Context, port: Int = DEFAULT_PORT): Intent =
            Intent(context, AndroidAutoWifiService::class.java).apply {
                action = ACTION_START
                putExtra(EXTRA_PORT, port)
                putExtra(EXTRA_AUTO_DETECT_HOST, true)
            }

        /**
         * Every extra is set, so the password counts as given even when it is empty, and a blank
         * host falls back to the stored one.
         */
        fun hotspotStartIntent(
            context: Context,
            ssid: String,
            password: String,
            host: String = "",
            port: Int = DEFAULT_PORT
        ): Intent = Intent(context, AndroidAutoWifiService::class.java).apply {
            action = ACTION_START_HOTSPOT_HELPER
            putExtra(EXTRA_SSID, ssid)
            putExtra(EXTRA_PASSWORD, password)
            putExtra(EXTRA_HOST, host)
            putExtra(EXTRA_PORT, port)
        }

        fun openHeadUnitAppIntent(context: Context): Intent =
            Intent(context, AndroidAutoWifiService::class.java).apply {
                action = ACTION_OPEN_HEADUNIT_APP
            }

        fun stopIntent(context: Context): Intent =
            Intent(context, AndroidAutoWifiService::class.java).apply {
                action = ACTION_STOP
            }

        fun monitorStartIntent(context: Context): Intent =
            Intent(context, AndroidAutoWifiService::class.java).apply {
                action = ACTION_MONITOR_START
            }

        fun monitorStopIntent(context: Context): Intent =
            Intent(context, AndroidAutoWifiService::class.java).apply {
                action = ACTION_MONITOR_STOP
            }

        fun startMonitor(context: Context) {
            // The service must call startForeground soon after this, which onCreate does.
            ContextCompat.startForegroundService(context, monitorStartIntent(context))
        }

        fun startHotspotHelper(
            context: Context,
            ssid: String,
            password: String,
            host: String = "",
            port: Int = DEFAULT_PORT
        ) {
            // ACTION_START_HOTSPOT_HELPER goes through the same start branch as ACTION_START,
            // where the SSID and password extras are applied.
            ContextCompat.startForegroundService(
                context,
                hotspotStartIntent(context, ssid, password, host, port)
            )
        }
    }
}
