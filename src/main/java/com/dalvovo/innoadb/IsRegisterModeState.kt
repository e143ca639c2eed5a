/*
 * Creates the register-mode flag as Compose state; false makes LoginSubmit log in instead of
 * register.
 */
package com.dalvovo.innoadb

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object IsRegisterModeState : () -> MutableState<Boolean> {

    override fun invoke(): MutableState<Boolean> =
        mutableStateOf(false)
}
