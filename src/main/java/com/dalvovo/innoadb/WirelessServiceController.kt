/*
 * Sends action intents to WirelessHelperService to toggle, start or stop it. Each call wraps its
 * work in runCatching, so a refused service start comes back as a failed Result rather than an
 * exception.
 */
package com.dalvovo.innoadb

import android.content.Context
import android.content.Intent

import androidx.core.content.ContextCompat

import com.dalvovo.innoadb.helpercore.WirelessHelperService

object WirelessServiceController {
    fun toggle(context: Context): Result<Unit> {
        return runCatching {
            // Addresses the service through the application context, not the caller's context.
            val appContext = context.applicationContext
            val intent = Intent(appContext, WirelessHelperService::class.java).apply {
                action = "com.dalvovo.innoadb.helpercore.ACTION_TOGGLE"
            }
            // On API 26 and above this expects the service to call startForeground promptly.
            // ContextCompat uses plain startService on older versions.
            ContextCompat.startForegroundService(appContext, intent)
        }
    }

    fun start(context: Context): Result<Unit> {
        return runCatching {
            val appContext = context.applicationContext
            val intent = Intent(appContext, WirelessHelperService::class.java).apply {
                action = "com.dalvovo.innoadb.helpercore.ACTION_START"
            }
            ContextCompat.startForegroundService(appContext, intent)
        }
    }

    fun stop(context: Context): Result<Unit> {
        return runCatching {
            val appContext = context.applicationContext
            val intent = Intent(appContext, WirelessHelperService::class.java).apply {
                action = "com.dalvovo.innoadb.helpercore.ACTION_STOP"
            }
            // Plain startService carries no foreground promise. On API 26 and above it can throw
            // when the app is in the background, and runCatching returns that as a failure.
            appContext.startService(intent)
        }
    }
}
