/*
 * Each call returns a new Compose integer state starting at zero.
 */
package com.dalvovo.innoadb

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf

internal object RetryCounterState : () -> MutableIntState {
    override fun invoke(): MutableIntState = mutableIntStateOf(0)
}
