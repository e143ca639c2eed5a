/*
 * Handles a login submit by saving or clearing stored credentials according to rememberMe,
 * recording the persisted login flag, and then marking this session logged in.
 */
package com.dalvovo.innoadb

import android.content.Context
import androidx.compose.runtime.MutableState

internal class LoginSubmitAction(
    private val context: Context,
    private val isLoggedIn: MutableState<Boolean>
) : (String, String, Boolean) -> Unit {
    override fun invoke(username: String, password: String, rememberMe: Boolean) {
        if (rememberMe) {
            val shouldStayLoggedIn =
                LoginCredentialStore.save(context.applicationContext, username, password)
            // If save returns false, the persisted flag is stored as false, but isLoggedIn still
            // becomes true below.
            AuthPreferences.setLoggedIn(context, shouldStayLoggedIn, username)
        } else {
            LoginCredentialStore.clear(context.applicationContext)
            AuthPreferences.setLoggedIn(context, false, username)
        }

        isLoggedIn.value = true
    }
}
