/*
 * Supplies a new mutable string state holding the default install button label.
 */
package com.dalvovo.innoadb

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object InstallButtonTextInitializer : () -> MutableState<String> {
    override fun invoke(): MutableState<String> = mutableStateOf("Install APK from file manager")
}
