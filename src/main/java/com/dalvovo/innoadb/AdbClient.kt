package com.dalvovo.innoadb

import android.net.Uri

/**
 * The ADB operations the view model runs; TcpAdbClient speaks them over TCP.
 */
interface AdbClient {
    suspend fun connect(host: String, port: Int): AdbOpResult

    suspend fun disconnect(): AdbOpResult

    suspend fun shell(command: String): AdbShellResult

    suspend fun pushApk(uri: Uri, displayName: String): AdbPushResult

    suspend fun installRemoteApk(remotePath: String): AdbOpResult
}
