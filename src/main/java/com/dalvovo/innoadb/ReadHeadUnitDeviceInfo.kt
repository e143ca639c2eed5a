package com.dalvovo.innoadb

import android.content.Context

/**
 * Prints the vehicle info file (its VIN= line) and the Android ID, which is the Device ID the Store
 * code is reserved and marked for.
 */
internal const val READ_DEVICE_INFO_COMMAND =
    "${HeadUnitDebugActions.READ_VEHICLE_VIN_COMMAND} 2>/dev/null; echo ANDROID_ID=\$(settings get secure android_id)"

/**
 * Reads the HeadUnit Device ID over the same Telnet session as Apps installation. Only the lines
 * HeadUnitLineFilter accepts are kept; the ANDROID_ID= value is the Device ID (blank when the
 * HeadUnit prints none or "null"), the other kept lines are the extra lines.
 */
internal suspend fun readHeadUnitDeviceInfo(
    context: Context,
    headUnitHost: String,
    onProgress: suspend (String) -> Unit
): HeadUnitDeviceInfo {
    val output = TelnetApkInstaller(context)
        .runShellCommandOnHeadUnit(headUnitHost, READ_DEVICE_INFO_COMMAND, onProgress = onProgress)
        .output
    val lines = output.lines().map { it.trim() }.filter(HeadUnitLineFilter)
    // An echoed command line also holds ANDROID_ID=, so it never gives the value.
    val idLine = lines.lastOrNull { it.contains("ANDROID_ID=") && !it.startsWith("echo ") }
    val deviceId = idLine?.substringAfter("ANDROID_ID=")?.trim()?.takeUnless { it == "null" }.orEmpty()
    return HeadUnitDeviceInfo(deviceId, lines.filter { !it.contains("ANDROID_ID=") })
}
