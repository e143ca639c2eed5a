/*
 * Validates the password-change form and, when every check passes, runs the change in a coroutine
 * and reports the outcome. Only the first failing check sets the error flag and its message, and
 * no server call is made. On success the coroutine wraps changePasswordOnServer in the loading
 * flag. It then re-saves credentials for a remembered user and clears the three fields. On failure
 * it shows the server's message.
 */
package com.dalvovo.innoadb

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ProfileContentSubmitAction(
    private val username: String,
    private val scope: CoroutineScope,
    private val context: Context,
    private val isLoading: MutableState<Boolean>,
    private val isError: MutableState<Boolean>,
    private val message: MutableState<String?>,
    private val currentPassword: MutableState<String>,
    private val newPassword: MutableState<String>,
    private val confirmPassword: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // Branch order decides which error appears. For example, new "abc" with confirm "abd" hits
        // the 6-character rule first, so the mismatch message is never shown for it.
        when {
            username.isBlank() -> {
                isError.value = true
                message.value = "User session is missing. Please sign out and sign in again."
            }

            currentPassword.value.isBlank() || newPassword.value.isBlank() || confirmPassword.value.isBlank() -> {
                isError.value = true
                message.value = "Please fill in all password fields."
            }

            newPassword.value.length < 6 -> {
                isError.value = true
                message.value = "New password must contain at least 6 characters."
            }

            newPassword.value != confirmPassword.value -> {
                isError.value = true
                message.value = "New passwords do not match."
            }

            currentPassword.value == newPassword.value -> {
                isError.value = true
                message.value = "New password must be different from the current password."
            }

            else -> {
                scope.launch {
                    isLoading.value = true
                    isError.value = false
                    message.value = null

                    // The field values are read inside the coroutine when it runs, not at the
                    // moment invoke was called.
                    val result = changePasswordOnServer(
                        context = context.applicationContext,
                        username = username,
                        currentPassword = currentPassword.value,
                        newPassword = newPassword.value
                    )

                    isLoading.value = false

                    if (result.success) {
                        // Only a remembered login is re-saved with the new password, so the stored
                        // password matches the changed one.
                        if (LoginCredentialStore.isRemembered(context, username)) {
                            LoginCredentialStore.save(
                                context = context,
                                username = username,
                                password = newPassword.value
                            )
                            AuthPreferences.setLoggedIn(context, true, username)
                        }

                        currentPassword.value = ""
                        newPassword.value = ""
                        confirmPassword.value = ""
                        isError.value = false
                        // Falls back to a default success text when the server returns a blank
                        // message.
                        message.value = result.message.ifBlank { "Password changed successfully." }
                    } else {
                        isError.value = true
                        message.value = result.message
                    }
                }
            }
        }
    }
}
