/*
 * Creates a new Compose state for new-password visibility, initially false.
 */
package com.dalvovo.innoadb

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object ProfileContentNewPasswordVisibleInit : () -> MutableState<Boolean> {
    override fun invoke() = mutableStateOf(false)
}
