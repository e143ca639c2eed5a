/*
 * Creates a new Compose state for the loading flag, initially false.
 */
package com.dalvovo.innoadb

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object ProfileContentLoadingInit : () -> MutableState<Boolean> {
    override fun invoke() = mutableStateOf(false)
}
