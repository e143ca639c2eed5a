/*
 * Creates a new Compose state for confirm-password visibility, initially false.
 */
package com.dalvovo.innoadb

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object ProfileContentConfirmPasswordVisibleInit : () -> MutableState<Boolean> {
    override fun invoke() = mutableStateOf(false)
}
