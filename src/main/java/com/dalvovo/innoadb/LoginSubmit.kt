/*
 * Submits the login or registration form. It clears old messages, raises the loading flag, calls
 * the server with the trimmed e-mail and writes the result back into the shared Compose states.
 * Register mode is read twice, first to pick the server call and then to pick the success branch,
 * so it must not change while the call is suspended. Only a successful login leaves through
 * onLoginSuccess.
 */
package com.dalvovo.innoadb

import android.content.Context
import androidx.compose.runtime.MutableState

internal class LoginSubmit(
    private val context: Context,
    private val onLoginSuccess: (String, String, Boolean) -> Unit,
    private val isLoading: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>,
    private val successMessage: MutableState<String?>,
    private val email: MutableState<String>,
    private val isRegisterMode: MutableState<Boolean>,
    private val password: MutableState<String>,
    private val confirmPassword: MutableState<String>,
    private val rememberPassword: MutableState<Boolean>
) {

    suspend operator fun invoke() {
        // Clearing both messages first keeps a stale error or notice from showing beside the new
        // result.
        isLoading.value = true
        errorMessage.value = null
        successMessage.value = null

        val cleanEmail = email.value.trim()

        val result = if (isRegisterMode.value) {
            registerToServer(
                context = context.applicationContext,
                email = cleanEmail,
                password = password.value
            )
        } else {
            loginToServer(
                context = context.applicationContext,
                email = cleanEmail,
                password = password.value
            )
        }

        isLoading.value = false

        if (result.success) {
            if (isRegisterMode.value) {
                successMessage.value = result.message?.takeIf { it.isNotBlank() }
                    ?: "Registration has been submitted. The user will be active after administrator approval."
                // Going back to login mode and emptying both password fields leaves only the
                // e-mail filled in for a later sign-in.
                isRegisterMode.value = false
                password.value = ""
                confirmPassword.value = ""
            } else {
                onLoginSuccess(cleanEmail, password.value, rememberPassword.value)
            }
        } else {
            errorMessage.value = result.message
        }
    }
}
