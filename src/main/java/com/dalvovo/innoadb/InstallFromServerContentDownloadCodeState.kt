/*
 * Function object that creates a new download-code state each time it is invoked.
 */
package com.dalvovo.innoadb

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

object InstallFromServerContentDownloadCodeState :
    () -> MutableState<String> {
    override fun invoke(): MutableState<String> {
    return mutableStateOf("")
}
}
