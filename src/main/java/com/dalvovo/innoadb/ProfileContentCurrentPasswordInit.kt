/*
 * Creates a new observable Compose state for current-password text, starting empty.
 */
package com.dalvovo.innoadb

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object ProfileContentCurrentPasswordInit : () -> MutableState<String> {
    override fun invoke() = mutableStateOf("")
}
