/*
 * Flips the shared new-password visibility flag on each call, so two calls restore the original
 * value.
 */
package com.dalvovo.innoadb

import androidx.compose.runtime.MutableState

internal class ProfileContentNewPasswordVisibilityToggle(
    private val newPasswordVisible: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        newPasswordVisible.value = !newPasswordVisible.value
    }
}
