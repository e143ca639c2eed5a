package com.dalvovo.innoadb

import android.content.Context
import android.content.Intent
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat

/**
 * Dynamic launcher shortcuts: the start or stop monitor shortcut, whichever the helper's state
 * calls for, and the one that opens the HeadUnit's Android Auto app.
 */
object AndroidAutoLauncherShortcuts {
    private const val MONITOR_SHORTCUT_ID = "android_auto_monitor"
    private const val OPEN_SHORTCUT_ID = "open_headunit_android_auto"

    /** At app start: publishes when the launcher holds none of them yet. */
    fun ensurePublished(context: Context) {
        if (ShortcutManagerCompat.getDynamicShortcuts(context).isEmpty()) publish(context)
    }

    fun publish(context: Context) {
        val appContext = context.applicationContext
        val running = AndroidAutoPreferences.shouldAutoStartHotspotHelper(appContext)
        // Both monitor shortcuts open the toggle activity, which toggles the helper.
        val monitor = ShortcutInfoCompat.Builder(appContext, MONITOR_SHORTCUT_ID)
            .setShortLabel(appContext.getString(if (running) R.string.shortcut_stop_android_auto_monitor_short else R.string.shortcut_start_android_auto_monitor_short))
            .setLongLabel(appContext.getString(if (running) R.string.shortcut_stop_android_auto_monitor_long else R.string.shortcut_start_android_auto_monitor_long))
            .setIcon(IconCompat.createWithResource(appContext, R.mipmap.ic_launcher))
            .setIntent(
                Intent(appContext, AndroidAutoWidgetToggleActivity::class.java)
                    .setAction(if (running) AndroidAutoWifiService.ACTION_MONITOR_STOP else AndroidAutoWifiService.ACTION_MONITOR_START)
            )
            .build()
        val open = ShortcutInfoCompat.Builder(appContext, OPEN_SHORTCUT_ID)
            .setShortLabel("AA Open")
            .setLongLabel("Open HeadUnit Android Auto")
            .setIcon(IconCompat.createWithResource(appContext, R.mipmap.ic_launcher))
            .setIntent(
                Intent(appContext, AndroidAutoShortcutActivity::class.java)
                    .setAction(AndroidAutoShortcutActivity.ACTION_SHORTCUT_OPEN)
            )
            .build()
        // A launcher that refuses shortcuts (rate limit, no support) must not break the caller.
        runCatching { ShortcutManagerCompat.setDynamicShortcuts(appContext, listOf(monitor, open)) }
    }
}
