/*
 * Draws the password visibility icon for the opposite action. A visible password shows
 * VisibilityOff with "Hide password", and a hidden one shows Visibility with "Show password".
 */
package com.dalvovo.innoadb

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

@Composable
internal fun ProfilePasswordFieldIcon(isVisible: Boolean) {
    Icon(
        imageVector = if (isVisible) Icons.Filled.VisibilityOff else Icons.Filled.Visibility,
        contentDescription = if (isVisible) "Hide password" else "Show password",
        tint = MaterialTheme.colorScheme.primary
    )
}
