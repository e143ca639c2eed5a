/*
 * Each call creates a separate Compose state holding a nullable value, starting at null.
 */
package com.dalvovo.innoadb

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

val VehicleVinState: () -> MutableState<String?> = { mutableStateOf<String?>(null) }
