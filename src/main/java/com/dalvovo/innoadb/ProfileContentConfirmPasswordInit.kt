/*
 * Creates a new observable Compose state for confirm-password text, starting empty.
 */
package com.dalvovo.innoadb

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object ProfileContentConfirmPasswordInit : () -> MutableState<String> {
    override fun invoke() = mutableStateOf("")
}
