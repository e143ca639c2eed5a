/*
 * Supplies a new mutable string state for terminal output, seeded with a closed-terminal prompt.
 */
package com.dalvovo.innoadb

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object TerminalOutputInitializer : () -> MutableState<String> {
    override fun invoke(): MutableState<String> = mutableStateOf("Terminal is closed. Tap Terminal to open it.")
}
