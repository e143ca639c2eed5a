/*
 * Supplies a new mutable string state holding the default load button label.
 */
package com.dalvovo.innoadb

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object LoadButtonTextInitializer : () -> MutableState<String> {
    override fun invoke(): MutableState<String> = mutableStateOf("Load applications")
}
