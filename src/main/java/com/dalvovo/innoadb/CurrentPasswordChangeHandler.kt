/*
 * Callback for edits to the current password: stores the typed text, then resets the message state
 * to null.
 */
package com.dalvovo.innoadb

import androidx.compose.runtime.MutableState

internal class CurrentPasswordChangeHandler(
    private val currentPassword: MutableState<String>,
    private val message: MutableState<String?>
) : (String) -> Unit {
    override fun invoke(text: String) {
        currentPassword.value = text
        message.value = null
    }
}
