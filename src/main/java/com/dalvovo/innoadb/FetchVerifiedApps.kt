package com.dalvovo.innoadb

import android.content.Context

// Fetches the server apps for a verification code, the stored user and the device.

suspend fun fetchVerifiedApps(
    context: Context,
    normalizedCode: String,
    app: ServerAppRepository.ServerApp,
    deviceId: String
): List<ServerAppRepository.ServerApp> {
    // The username comes from stored preferences, not the caller; only app.id is used from app.
    val username = AuthPreferences.getUsername(context)
    return ServerAppRepository.fetchApps(context, normalizedCode, username, app.id, deviceId)
}
