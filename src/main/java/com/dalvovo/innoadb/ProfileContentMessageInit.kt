/*
 * Creates a nullable Compose state for the status message, starting null with no message.
 */
package com.dalvovo.innoadb

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object ProfileContentMessageInit : () -> MutableState<String?> {
    override fun invoke() = mutableStateOf<String?>(null)
}
