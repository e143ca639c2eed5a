package com.dalvovo.innoadb

import android.content.Context
import androidx.compose.runtime.MutableState

internal class ResetPasswordRequest(
    private val context: Context,
    private val cleanEmail: String,
    private val rememberedCredentials: LoginCredentialStore.Credentials?,
    private val isLoading: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>,
    private val successMessage: MutableState<String?>,
    private val password: MutableState<String>,
    private val rememberPassword: MutableState<Boolean>
) {

    /**
     * Both messages are cleared before the call, so an earlier result is never shown next to the
     * new one.
     */
    suspend operator fun invoke() {
        isLoading.value = true
        errorMessage.value = null
        successMessage.value = null

        val appContext = context.applicationContext
        val result = resetPasswordOnServer(
            context = appContext,
            email = cleanEmail
        )

        isLoading.value = false

        if (result.success) {
            // A blank or null server message falls back to the fixed text, so a success always
            // shows something.
            successMessage.value = result.message?.takeIf { it.isNotBlank() }
                ?: "Password reset instructions have been sent to your e-mail."
            password.value = ""

            // Stored credentials for this account are no longer valid after a reset
            if (rememberedCredentials?.username.equals(cleanEmail, ignoreCase = true)) {
                LoginCredentialStore.clear(appContext)
                AuthPreferences.setLoggedIn(appContext, false)
                rememberPassword.value = false
            }
        } else {
            errorMessage.value = result.message
        }
    }
}
