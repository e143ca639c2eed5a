package com.dalvovo.innoadb

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp

/** The signed-in account and its password change form. */
@Composable
internal fun ProfileContent() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val username = remember { AuthPreferences.getUsername(context) }
    val currentPassword = remember { ProfileContentCurrentPasswordInit() }
    val newPassword = remember { ProfileContentNewPasswordInit() }
    val confirmPassword = remember { ProfileContentConfirmPasswordInit() }
    val currentPasswordVisible = remember { ProfileContentCurrentPasswordVisibleInit() }
    val newPasswordVisible = remember { ProfileContentNewPasswordVisibleInit() }
    val confirmPasswordVisible = remember { ProfileContentConfirmPasswordVisibleInit() }
    val isLoading = remember { ProfileContentLoadingInit() }
    val isError = remember { ProfileContentErrorInit() }
    val message = remember { ProfileContentMessageInit() }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(username, style = MaterialTheme.typography.titleMedium)
        ProfilePasswordField("Current password", currentPassword.value, CurrentPasswordChangeHandler(currentPassword, message),
            currentPasswordVisible, CurrentPasswordVisibilityToggle(currentPasswordVisible))
        ProfilePasswordField("New password", newPassword.value, NewPasswordChangeHandler(newPassword, message),
            newPasswordVisible, ProfileContentNewPasswordVisibilityToggle(newPasswordVisible))
        ProfilePasswordField("Confirm new password", confirmPassword.value, ProfileContentConfirmPasswordChange(confirmPassword, message),
            confirmPasswordVisible, ProfileContentConfirmPasswordVisibilityToggle(confirmPasswordVisible))
        message.value?.let { Text(it, color = if (isError.value) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary) }
        Button(
            onClick = ProfileContentSubmitAction(
                username, scope, context, isLoading, isError, message, currentPassword, newPassword, confirmPassword,
            ),
            enabled = !isLoading.value,
            modifier = Modifier.fillMaxWidth(),
        ) { ProfileContentUpdateButtonContent(isLoading) }
    }
}

@Composable
private fun ProfilePasswordField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    visible: MutableState<Boolean>,
    onToggleVisible: () -> Unit,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        singleLine = true,
        visualTransformation = if (visible.value) VisualTransformation.None else PasswordVisualTransformation(),
        trailingIcon = { IconButton(onClick = onToggleVisible) { ProfilePasswordFieldIcon(visible.value) } },
        modifier = Modifier.fillMaxWidth(),
    )
}
