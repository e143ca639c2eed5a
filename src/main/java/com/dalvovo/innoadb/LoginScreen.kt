package com.dalvovo.innoadb

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/** Sign in, register or reset the password; a remembered sign-in fills the form. */
@Composable
fun LoginScreen(onLogin: (String, String, Boolean) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val remembered = remember { LoginCredentialStore.load(context.applicationContext) }
    val email = remember { mutableStateOf(remembered?.username.orEmpty()) }
    val password = remember { mutableStateOf(remembered?.password.orEmpty()) }
    val rememberPassword = remember { mutableStateOf(remembered != null) }
    val confirmPassword = remember { ConfirmPasswordState() }
    val isRegisterMode = remember { IsRegisterModeState() }
    val isPasswordVisible = remember { IsPasswordVisibleState() }
    val isConfirmPasswordVisible = remember { IsConfirmPasswordVisibleState() }
    val isLoading = remember { IsLoadingState() }
    val errorMessage = remember { ErrorMessageState() }
    val successMessage = remember { SuccessMessageState() }
    val submitLabel = if (isRegisterMode.value) "Register" else "Sign in"

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(InnoScreenGradient())
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Image(
            painter = painterResource(R.drawable.innotoolbox_icon),
            contentDescription = null,
            modifier = Modifier.size(80.dp),
        )
        Text(submitLabel, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        OutlinedTextField(
            value = email.value,
            onValueChange = { email.value = it },
            label = { Text(stringResource(R.string.email)) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
            value = password.value,
            onValueChange = { password.value = it },
            label = { Text("Password") },
            singleLine = true,
            visualTransformation = if (isPasswordVisible.value) VisualTransformation.None else PasswordVisualTransformation(),
            trailingIcon = { IconButton(onClick = TogglePasswordVisibility(isPasswordVisible)) { PasswordVisibilityIcon(isPasswordVisible)() } },
            modifier = Modifier.fillMaxWidth(),
        )
        if (isRegisterMode.value) {
            OutlinedTextField(
                value = confirmPassword.value,
                onValueChange = { confirmPassword.value = it },
                label = { Text("Confirm password") },
                singleLine = true,
                visualTransformation = if (isConfirmPasswordVisible.value) VisualTransformation.None else PasswordVisualTransformation(),
                trailingIcon = {
                    IconButton(onClick = ToggleConfirmPasswordVisibility(isConfirmPasswordVisible)) {
                        ConfirmPasswordVisibilityIcon(isConfirmPasswordVisible)()
                    }
                },
                modifier = Modifier.fillMaxWidth(),
            )
        }
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
            Checkbox(checked = rememberPassword.value, onCheckedChange = { rememberPassword.value = it })
            Text("Remember me")
        }
        errorMessage.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        successMessage.value?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
        Button(
            onClick = {
                scope.launch {
                    LoginSubmit(
                        context, onLogin, isLoading, errorMessage, successMessage, email, isRegisterMode,
                        password, confirmPassword, rememberPassword,
                    )()
                }
            },
            enabled = !isLoading.value,
            modifier = Modifier.fillMaxWidth(),
        ) {
            if (isLoading.value) CircularProgressIndicator(modifier = Modifier.size(22.dp), strokeWidth = 2.dp) else Text(submitLabel)
        }
        TextButton(
            onClick = {
                scope.launch {
                    ResetPasswordRequest(
                        context, email.value.trim(), remembered, isLoading, errorMessage, successMessage,
                        password, rememberPassword,
                    )()
                }
            },
            enabled = !isLoading.value,
        ) { Text("Forgot password?") }
        TextButton(onClick = { isRegisterMode.value = !isRegisterMode.value }, enabled = !isLoading.value) {
            Text(if (isRegisterMode.value) "Have an account? Sign in" else "No account? Register")
        }
    }
}
