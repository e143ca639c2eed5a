/*
 * Writes an application-loading result into the status state on the main dispatcher, replacing the
 * previous text.
 */
package com.dalvovo.innoadb

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadApplicationsResult(value: String, status: MutableState<String>) =
    withContext(Dispatchers.Main) { status.value = value }
