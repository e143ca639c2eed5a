/*
 * Draws the widget's round logo button from WirelessHelperService's running and connected state,
 * and handles toggling. toggleWirelessService debounces clicks and draws a starting state ahead of
 * time. It then asks WirelessServiceController to toggle, and redraws on failure. updateWidget
 * chooses the logo, background and alpha. It binds the button to a foreground-service
 * ACTION_TOGGLE intent, so taps go straight to the service.
 */
package com.dalvovo.innoadb

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.util.Log
import android.widget.RemoteViews
import com.dalvovo.innoadb.helpercore.WirelessHelperService

object AndroidAutoWidgetController {
    private const val CLICK_COOLDOWN_MS = 1_500L
    private const val TAG = "WirelessWidget"

    /**
     * Holds the elapsedRealtime of the last accepted click; it starts at 0, so the first click
     * passes once uptime exceeds the cooldown.
     */
    @Volatile
    private var lastClickElapsedRealtime = 0L

    fun toggleWirelessService(context: Context) {
        val appContext = context.applicationContext
        val nowElapsedRealtime = SystemClock.elapsedRealtime()

        // For example, clicks at 10000 and 11200 ms are 1200 ms apart, which is less than 1500, so
        // the second click is dropped.
        if (nowElapsedRealtime - lastClickElapsedRealtime < CLICK_COOLDOWN_MS) {
            Log.w(TAG, "Ignoring duplicate widget click")
            return
        }

        lastClickElapsedRealtime = nowElapsedRealtime

        // When the service isn't running yet, the starting look is drawn before the toggle, so the
        // tap shows feedback before the service reports itself.
        if (!WirelessHelperService.isRunning()) {
            updateAllWidgets(appContext, forceStarting = true)
        }

        WirelessServiceController.toggle(appContext)
            .exceptionOrNull()
            ?.let { error ->
                Log.e(TAG, "Unable to toggle WirelessHelperService from widget", error)
                // Redrawing without forceStarting removes the starting look drawn before the
                // toggle.
                updateAllWidgets(appContext)
            }
    }

    fun updateAllWidgets(context: Context, forceStarting: Boolean = false) {
        val appContext = context.applicationContext
        val appWidgetManager = AppWidgetManager.getInstance(appContext)
        val componentName = ComponentName(appContext, AndroidAutoStartWidgetProvider::class.java)
        // Only instances of AndroidAutoStartWidgetProvider are redrawn.
        val widgetIds = appWidgetManager.getAppWidgetIds(componentName)

        widgetIds.forEach { widgetId ->
            updateWidget(appContext, appWidgetManager, widgetId, forceStarting)
        }
    }

    fun updateWidget(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        forceStarting: Boolean = false
    ) {
        val appContext = context.applicationContext
        val views = RemoteViews(appContext.packageName, R.layout.widget_android_auto_start)
        val isConnected = WirelessHelperService.isConnected()
        val isStarting = WirelessHelperService.isRunning() || forceStarting
        // While starting, the pulse alternates on and off every 650 ms
        val isPulseOn = isStarting && !isConnected && SystemClock.elapsedRealtime() / 650L % 2L == 0L
        val logoRes = if (isConnected) {
            R.drawable.widget_geely_logo
        } else {
            R.drawable.widget_geely_logo_gray
        }

        views.setImageViewResource(R.id.widget_logo_button, logoRes)
        // Connected wins over starting. Starting with the pulse off uses the disconnected
        // background and differs from idle only by alpha, 0.5 against 0.72.
        val widgetBackgroundRes = when {
            isConnected -> R.drawable.widget_round_button_connected
            isStarting && isPulseOn -> R.drawable.widget_round_button_connecting_pulse
            else -> R.drawable.widget_round_button_disconnected
        }
        views.setInt(R.id.widget_logo_button, "setBackgroundResource", widgetBackgroundRes)

        views.setFloat(
            R.id.widget_logo_button,
            "setAlpha",
            when {
                isConnected -> 1.0f
                isStarting && isPulseOn -> 0.92f
                isStarting -> 0.5f
                else -> 0.72f
            }
        )

        val toggleIntent = Intent(appContext, WirelessHelperService::class.java).apply {
            action = "com.dalvovo.innoadb.helpercore.ACTION_TOGGLE"
        }
        // The request code is offset by appWidgetId, so each widget instance gets its own
        // PendingIntent.
        val logoPendingIntent = PendingIntent.getForegroundService(
            appContext,
            appWidgetId + 5288,
            toggleIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        views.setOnClickPendingIntent(R.id.widget_logo_button, logoPendingIntent)
        // Clears any click handler on the root, so only the logo button responds to taps.
        views.setOnClickPendingIntent(R.id.widget_root, null)

        appWidgetManager.updateAppWidget(appWidgetId, views)
    }
}
