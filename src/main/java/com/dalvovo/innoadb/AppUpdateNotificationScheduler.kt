/*
 * Schedules background checks for a newer app version and posts at most one notification per newly
 * seen version. schedule arms a first alarm 15 to 75 minutes away. Each alarm broadcast reaches
 * AppUpdateCheckReceiver, which calls handleCheck and then scheduleNextCheck for 6 to 7 hours
 * later. handleCheck asks AppVersionRepository, skips a version already stored in shared
 * preferences, and stores the version after posting. Every alarm uses one PendingIntent identity,
 * so cancel and rescheduling act on the same pending alarm.
 */
package com.dalvovo.innoadb

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.SystemClock
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import kotlin.random.Random

object AppUpdateNotificationScheduler {
    private const val ACTION_CHECK_UPDATE = "com.dalvovo.innoadb.action.CHECK_APP_UPDATE"
    private const val CHANNEL_ID = "innotoolbox_app_updates"
    private const val NOTIFICATION_ID = 2202
    private const val PREFS_NAME = "app_update_notification_prefs"
    private const val KEY_NOTIFIED_VERSION = "notified_latest_version"
    private const val FIRST_CHECK_DELAY_MS = 15L * 60L * 1000L
    private const val CHECK_INTERVAL_MS = 6L * 60L * 60L * 1000L
    /**
     * Jitter is added to both delays, so a first check lands 15 to 75 minutes out.
     */
    private const val CHECK_JITTER_MAX_MS = 60L * 60L * 1000L

    fun schedule(context: Context) {
        scheduleNext(context, isFirstCheck = true)
    }

    fun scheduleNextCheck(context: Context) {
        scheduleNext(context, isFirstCheck = false)
    }

    private fun scheduleNext(context: Context, isFirstCheck: Boolean) {
        val appContext = context.applicationContext
        val alarmManager = appContext.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
        val pendingIntent = checkPendingIntent(appContext)
        val baseInterval = if (isFirstCheck) FIRST_CHECK_DELAY_MS else CHECK_INTERVAL_MS
        // The upper bound of nextLong is exclusive, so the +1 makes a full hour of jitter
        // reachable.
        val jitterMs = Random.nextLong(0L, CHECK_JITTER_MAX_MS + 1L)
        // Elapsed realtime ignores wall-clock changes; a periodic check with 30 minutes of jitter
        // fires 6.5 hours from now.
        val triggerAt = SystemClock.elapsedRealtime() + baseInterval + jitterMs
        // Clearing any alarm for the same PendingIntent leaves at most one check pending.
        alarmManager.cancel(pendingIntent)
        // This alarm may fire during Doze but is inexact, so it can run later than triggerAt.
        alarmManager.setAndAllowWhileIdle(
            AlarmManager.ELAPSED_REALTIME_WAKEUP,
            triggerAt,
            pendingIntent
        )
    }

    /**
     * Rebuilding an equal PendingIntent (same receiver, action and request code) is what lets this
     * cancel the scheduled alarm.
     */
    fun cancel(context: Context) {
        val alarmManager =
            context.applicationContext.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
        alarmManager.cancel(checkPendingIntent(context.applicationContext))
    }

    fun handleCheck(context: Context) {
        val appContext = context.applicationContext
        // A thrown exception is treated like no result: the check ends quietly, and the receiver
        // still reschedules if asked.
        val result = try {
            AppVersionRepository.check(appContext)
        } catch (e: Exception) {
            null
        } ?: return
        if (!result.updateAvailable) return

        // Prefers a nonblank version name and otherwise falls back to the version code's string.
        val latestId = result.latestVersionName?.takeIf { it.isNotBlank() }
            ?: result.latestVersionCode.toString()
        if (latestId.isBlank()) return

        val prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // The same id is never notified twice, however many checks run.
        if (prefs.getString(KEY_NOTIFIED_VERSION, "") == latestId) return
        // Without permission, nothing is stored, so a later check can still notify once permission
        // is granted.
        if (!canPostNotifications(appContext)) return

        showUpdateNotification(appContext, result)
        // The version is stored only after the post is attempted, so a failed repository call
        // never marks a version as seen.
        prefs.edit().putString(KEY_NOTIFIED_VERSION, latestId).apply()
    }

    private fun checkPendingIntent(context: Context): PendingIntent {
        val intent = Intent(context, AppUpdateCheckReceiver::class.java).apply {
            action = ACTION_CHECK_UPDATE
        }
        // Request code NOTIFICATION_ID plus the fixed action give this PendingIntent its identity.
        return PendingIntent.getBroadcast(
            context,
            NOTIFICATION_ID,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    private fun showUpdateNotification(
        context: Context,
        update: AppVersionRepository.VersionCheckResult
    ) {
        createNotificationChannel(context)

        val openIntent = Intent(context, MainActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            // The open_update extra is passed to MainActivity when the notification is tapped.
            putExtra("open_update", true)
        }
        val openPendingIntent = PendingIntent.getActivity(
            context,
            NOTIFICATION_ID,
            openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val version = update.latestVersionName?.takeIf { it.isNotBlank() }
        val body = if (version != null) {
            "Version $version is ready to install."
        } else {
            "A new version is ready to install."
        }

        val notification = Notification.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setContentTitle("New InnoToolbox version available")
            .setContentText(body)
            .setStyle(
                Notification.BigTextStyle().bigText(
                    update.message?.takeIf { it.isNotBlank() } ?: body
                )
            )
            .setContentIntent(openPendingIntent)
            .setAutoCancel(true)
            .setShowWhen(true)
            .build()

        // A SecurityException, such as when permission is revoked after the check, is swallowed so
        // the background check does not crash.
        try {
            NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, notification)
        } catch (e: SecurityException) {
        }
    }

    /**
     * Creating a channel that already exists is harmless, so it runs before every post.
     */
    private fun createNotificationChannel(context: Context) {
        val manager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return
        val channel = NotificationChannel(
            CHANNEL_ID,
            "App updates",
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            description = "Notifications when a new InnoToolbox version is available."
        }
        manager.createNotificationChannel(channel)
    }

    private fun canPostNotifications(context: Context): Boolean {
        // Before Android 13, posting needs no runtime permission.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true
        return ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.POST_NOTIFICATIONS
        ) == PackageManager.PERMISSION_GRANTED
    }
}
