/*
 * Each call makes a new Compose state holding an empty log.
 */
package com.dalvovo.innoadb

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal val wizardLog: () -> MutableState<String> = {
    mutableStateOf("")
}
