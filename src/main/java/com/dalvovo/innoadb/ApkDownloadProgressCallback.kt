/*
 * Turns each percent report into Compose state updates launched on the main dispatcher in the
 * given scope. Each call starts its own coroutine and writes the percent unclamped.
 */
package com.dalvovo.innoadb

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * ApkDownloadProgressCallback posts download progress to the Compose state on the main dispatcher.
 */
class ApkDownloadProgressCallback(
    private val scope: CoroutineScope,
    private val updateProgress: MutableIntState,
    private val updateStatus: MutableState<String>,
) : (Int) -> Unit {
    override fun invoke(percent: Int) {
        scope.launch(Dispatchers.Main) {
            updateProgress.intValue = percent
            updateStatus.value = "Downloading update... $percent%"
        }
    }
}
