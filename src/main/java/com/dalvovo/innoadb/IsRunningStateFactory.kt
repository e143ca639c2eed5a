/*
 * A factory lambda: each call returns a new Boolean state that starts as false.
 */
package com.dalvovo.innoadb

import androidx.compose.runtime.mutableStateOf

internal val isRunningState = { mutableStateOf(false) }
