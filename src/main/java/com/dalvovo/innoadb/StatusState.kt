/*
 * Each call returns a new Compose string state whose starting text is "Ready.".
 */
package com.dalvovo.innoadb

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

object StatusState : () -> MutableState<String> {
    override fun invoke(): MutableState<String> {
        return mutableStateOf("Ready.")
    }
}
