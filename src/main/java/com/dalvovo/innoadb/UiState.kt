/*
 * Immutable screen state with defaults: host and command start empty, port is held as the text
 * "5555", and no APK is selected.
 */
package com.dalvovo.innoadb

import android.net.Uri

/**
 * Lists start empty, so search and log display must handle no entries.
 */
data class UiState(
    val host: String = "",
    val port: String = "5555",
    val command: String = "",
    val selectedApkUri: Uri? = null,
    val selectedApkName: String = "No APK selected",
    val isBusy: Boolean = false,
    val isConnected: Boolean = false,
    val installProgress: Float = 0f,
    val logLines: List<String> = emptyList(),
    val installedApps: List<String> = emptyList(),
    val appSearch: String = ""
)
