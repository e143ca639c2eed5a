/*
 * Each call makes a new Compose state that starts the wizard at step 1.
 */
package com.dalvovo.innoadb

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal val wizardStep: () -> MutableState<Int> = {
    mutableStateOf(1)
}
