/*
 * Flips the shared confirm-password visibility flag on each call, which redraws
 * ConfirmPasswordVisibilityIcon with the other eye.
 */
package com.dalvovo.innoadb

import androidx.compose.runtime.MutableState

internal class ToggleConfirmPasswordVisibility(
    private val isConfirmPasswordVisible: MutableState<Boolean>
) : () -> Unit {

    override fun invoke() {
        isConfirmPasswordVisible.value = !isConfirmPasswordVisible.value
    }
}
