/*
 * Draws the eye icon for the main password field from the shared visibility flag. Reading the flag
 * during composition makes the icon and its label follow each TogglePasswordVisibility call.
 */
package com.dalvovo.innoadb

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class PasswordVisibilityIcon(
    private val isPasswordVisible: MutableState<Boolean>
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        Icon(
            imageVector = if (isPasswordVisible.value) {
                // While the password is shown, the crossed-out eye offers hiding it; otherwise the
                // open eye offers showing it.
                Icons.Filled.VisibilityOff
            } else {
                Icons.Filled.Visibility
            },
            contentDescription =
                if (isPasswordVisible.value) "Hide password"
                else "Show password",
            tint = MaterialTheme.colorScheme.primary
        )
    }
}
