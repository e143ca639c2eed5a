/*
 * Flips the shared confirm-password visibility flag on each call, so two calls restore the
 * original value.
 */
package com.dalvovo.innoadb

import androidx.compose.runtime.MutableState

internal class ProfileContentConfirmPasswordVisibilityToggle(
    private val confirmPasswordVisible: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        confirmPasswordVisible.value = !confirmPasswordVisible.value
    }
}
