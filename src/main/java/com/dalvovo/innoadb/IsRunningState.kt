package com.dalvovo.innoadb

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import kotlin.jvm.internal.Lambda

/**
 * Initial-value factory; every invoke yields a new state starting false.
 */
object IsRunningState : Lambda<MutableState<Boolean>>(0), () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> {
        return mutableStateOf(false)
    }
}
