/*
 * Downloads the given server app's APK through ServerAppRepository and routes each progress
 * message to reportApkDownloadStatus, which updates status and the log.
 */
package com.dalvovo.innoadb

import android.content.Context
import androidx.compose.runtime.MutableState
import java.io.File

internal suspend fun downloadOnlyApkFile(
    context: Context,
    app: ServerAppRepository.ServerApp,
    status: MutableState<String>,
    logText: MutableState<String>,
): File =
    ServerAppRepository.downloadApk(context, app) { message ->
        reportApkDownloadStatus(message, status, logText)
    }
