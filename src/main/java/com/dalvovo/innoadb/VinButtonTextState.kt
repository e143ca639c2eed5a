/*
 * Each call creates a separate Compose state, starting with the text "Check VIN".
 */
package com.dalvovo.innoadb

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

val VinButtonTextState: () -> MutableState<String> = { mutableStateOf("Check VIN") }
