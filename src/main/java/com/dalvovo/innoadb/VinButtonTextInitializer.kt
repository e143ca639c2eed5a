/*
 * Supplies a new mutable string state holding the default VIN check button label.
 */
package com.dalvovo.innoadb

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object VinButtonTextInitializer : () -> MutableState<String> {
    override fun invoke(): MutableState<String> = mutableStateOf("Check VIN")
}
