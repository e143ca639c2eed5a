/*
 * Creates a Compose state for the error text; null means no error.
 */
package com.dalvovo.innoadb

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object ErrorMessageState : () -> MutableState<String?> {

    override fun invoke(): MutableState<String?> =
        mutableStateOf(null)
}
