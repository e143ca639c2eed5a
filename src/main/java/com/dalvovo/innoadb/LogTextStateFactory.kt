/*
 * Each invoke returns a new, separate mutable Compose state that starts empty, for log text.
 */
package com.dalvovo.innoadb

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object LogTextStateFactory : () -> MutableState<String> {
    override fun invoke() = mutableStateOf("")
}
