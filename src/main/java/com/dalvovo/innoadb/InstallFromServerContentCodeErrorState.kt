/*
 * Function object that creates a fresh code-error state, starting at null, on each call.
 */
package com.dalvovo.innoadb

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

object InstallFromServerContentCodeErrorState :
    () -> MutableState<String?> {
    override fun invoke(): MutableState<String?> {
    return mutableStateOf<String?>(null)
}
}
