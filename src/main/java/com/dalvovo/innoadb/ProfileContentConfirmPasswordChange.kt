/*
 * Stores each edit of the confirm-password text and clears the status message, so stale feedback
 * goes away while typing.
 */
package com.dalvovo.innoadb

import androidx.compose.runtime.MutableState

internal class ProfileContentConfirmPasswordChange(
    private val confirmPassword: MutableState<String>,
    private val message: MutableState<String?>,
) : (String) -> Unit {
    override fun invoke(text: String) {
        confirmPassword.value = text
        message.value = null
    }
}
