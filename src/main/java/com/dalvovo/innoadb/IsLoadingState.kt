/*
 * Creates the loading flag as Compose state, which LoginSubmit and ResetPasswordRequest raise
 * during server calls.
 */
package com.dalvovo.innoadb

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object IsLoadingState : () -> MutableState<Boolean> {

    override fun invoke(): MutableState<Boolean> =
        mutableStateOf(false)
}
