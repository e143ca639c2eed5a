/*
 * Creates a new Compose state for current-password visibility, initially false.
 */
package com.dalvovo.innoadb

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object ProfileContentCurrentPasswordVisibleInit : () -> MutableState<Boolean> {
    override fun invoke() = mutableStateOf(false)
}
