/*
 * Runs app-update checks when broadcasts arrive. After an app update or boot, it republishes
 * launcher shortcuts, arms the first-check alarm and checks once. Any other action checks and then
 * arms the next periodic alarm.
 */
package com.dalvovo.innoadb

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class AppUpdateCheckReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        when (intent?.action) {
            Intent.ACTION_MY_PACKAGE_REPLACED,
            Intent.ACTION_BOOT_COMPLETED -> {
                AndroidAutoLauncherShortcuts.publish(context)
                AppUpdateNotificationScheduler.schedule(context)
                // The first-check alarm just set stays: this check doesn't reschedule.
                runAsyncCheck(context, rescheduleAfter = false)
            }
            else -> runAsyncCheck(context)
        }
    }

    private fun runAsyncCheck(context: Context, rescheduleAfter: Boolean = true) {
        // goAsync keeps the broadcast alive while the worker thread runs; finish must run on every
        // path, hence the finally block.
        val pending = goAsync()
        Thread {
            try {
                AppUpdateNotificationScheduler.handleCheck(context)
            } finally {
                if (rescheduleAfter) AppUpdateNotificationScheduler.scheduleNextCheck(context)
                pending.finish()
            }
        }.start()
    }
}
