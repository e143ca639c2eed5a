/*
 * Flips the shared password visibility flag on each call, so two calls restore the starting value.
 */
package com.dalvovo.innoadb

import androidx.compose.runtime.MutableState

internal class TogglePasswordVisibility(
    private val isPasswordVisible: MutableState<Boolean>
) : () -> Unit {

    override fun invoke() {
        isPasswordVisible.value = !isPasswordVisible.value
    }
}
