/*
 * Creates a new status state starting at "Ready."; each call returns a separate holder.
 */
package com.dalvovo.innoadb

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

private object StatusStateFactory : () -> MutableState<String> {
    override fun invoke(): MutableState<String> {
        return mutableStateOf("Ready.")
    }
}
