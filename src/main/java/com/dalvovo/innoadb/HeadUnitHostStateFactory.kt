/*
 * Each call creates a new observable Compose state for a HeadUnit host, starting at null.
 */
package com.dalvovo.innoadb

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

object HeadUnitHostStateFactory : () -> MutableState<String?> {

    override fun invoke(): MutableState<String?> {
        return mutableStateOf<String?>(null)
    }
}
