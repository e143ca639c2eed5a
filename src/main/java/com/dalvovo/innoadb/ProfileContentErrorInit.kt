/*
 * Creates a new Compose state for the error flag, initially false.
 */
package com.dalvovo.innoadb

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object ProfileContentErrorInit : () -> MutableState<Boolean> {
    override fun invoke() = mutableStateOf(false)
}
