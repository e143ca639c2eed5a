/*
 * Factory for the selected-screen state, which starts as null.
 */
package com.dalvovo.innoadb

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object SelectedScreenState : () -> MutableState<MainTab?> {
    /**
     * Each call creates a new state object rather than returning a shared one.
     */
    override fun invoke(): MutableState<MainTab?> = mutableStateOf(null as MainTab?)
}
