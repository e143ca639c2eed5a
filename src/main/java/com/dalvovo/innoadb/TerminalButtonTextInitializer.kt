/*
 * Supplies a new mutable string state holding the default terminal button label.
 */
package com.dalvovo.innoadb

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object TerminalButtonTextInitializer : () -> MutableState<String> {
    override fun invoke(): MutableState<String> = mutableStateOf("Terminal")
}
