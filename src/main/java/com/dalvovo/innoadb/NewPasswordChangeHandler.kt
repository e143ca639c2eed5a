/*
 * Callback for edits to the new password: stores the typed text, then resets the message state to
 * null.
 */
package com.dalvovo.innoadb

import androidx.compose.runtime.MutableState

internal class NewPasswordChangeHandler(
    private val newPassword: MutableState<String>,
    private val message: MutableState<String?>
) : (String) -> Unit {
    override fun invoke(text: String) {
        newPassword.value = text
        message.value = null
    }
}
