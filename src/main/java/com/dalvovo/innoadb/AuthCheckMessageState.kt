/*
 * Supplies a fresh Compose string state holding the initial login-check message on each call.
 */
package com.dalvovo.innoadb

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object AuthCheckMessageState : () -> MutableState<String> {
    override fun invoke(): MutableState<String> = mutableStateOf("Checking login...")
}
