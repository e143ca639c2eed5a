/*
 * Draws the eye icon for the confirm-password field from the shared visibility flag. Because the
 * flag is read during composition, the icon and its spoken label switch whenever
 * ToggleConfirmPasswordVisibility flips it.
 */
package com.dalvovo.innoadb

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class ConfirmPasswordVisibilityIcon(
    private val isConfirmPasswordVisible: MutableState<Boolean>
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        Icon(
            imageVector = if (isConfirmPasswordVisible.value) {
                // While the text is visible, the icon offers hiding it, so the crossed-out eye
                // shows. While the text is hidden (false), the open eye shows.
                Icons.Filled.VisibilityOff
            } else {
                Icons.Filled.Visibility
            },
            contentDescription =
                if (isConfirmPasswordVisible.value) "Hide password"
                else "Show password",
            tint = MaterialTheme.colorScheme.primary
        )
    }
}
