/*
 * Creates the confirm-password visibility flag as Compose state, false so the text starts hidden.
 */
package com.dalvovo.innoadb

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object IsConfirmPasswordVisibleState : () -> MutableState<Boolean> {

    override fun invoke(): MutableState<Boolean> =
        mutableStateOf(false)
}
