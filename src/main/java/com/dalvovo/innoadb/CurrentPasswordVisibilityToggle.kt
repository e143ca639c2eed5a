/*
 * Callback that flips the current password visibility flag, so successive calls alternate between
 * true and false.
 */
package com.dalvovo.innoadb

import androidx.compose.runtime.MutableState

internal class CurrentPasswordVisibilityToggle(
    private val currentPasswordVisible: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        currentPasswordVisible.value = !currentPasswordVisible.value
    }
}
