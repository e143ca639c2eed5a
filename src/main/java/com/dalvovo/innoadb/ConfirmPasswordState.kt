/*
 * Creates a fresh Compose state holding the confirm-password text, starting empty.
 */
package com.dalvovo.innoadb

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object ConfirmPasswordState : () -> MutableState<String> {

    override fun invoke(): MutableState<String> =
        mutableStateOf("")
}
