/*
 * Draws the toolbar back arrow, but only while a screen is selected; with no selection it renders
 * nothing. A click passes all four shared states to navigateBackFromToolbar. With no install guide
 * title, the button is always enabled and tinted primary. With a title set, the button depends on
 * installGuideCanGoBack: true leaves it enabled and primary, while false disables it and tints it
 * a faded onSurfaceVariant.
 */
package com.dalvovo.innoadb

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource

internal class AppScreenBackButton(
    private val selectedScreen: MutableState<MainTab?>,
    private val installGuideTitle: MutableState<String?>,
    private val installGuideBackAction: MutableState<(() -> Unit)?>,
    private val installGuideCanGoBack: MutableState<Boolean>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Reading the state during composition makes the button recompose whenever the selection
        // changes.
        val activeSelectedScreen = selectedScreen.value

        if (activeSelectedScreen != null) {
            // Example: title "Step 2" with canGoBack false gives enabled false, while a null title
            // gives enabled true whatever canGoBack holds.
            IconButton(
                onClick = {
                    navigateBackFromToolbar(
                        selectedScreen = selectedScreen,
                        installGuideTitle = installGuideTitle,
                        installGuideBackAction = installGuideBackAction,
                        installGuideCanGoBack = installGuideCanGoBack
                    )
                },
                enabled = installGuideTitle.value == null ||
                    installGuideCanGoBack.value
            ) {
                Icon(
                    imageVector = Icons.Filled.ArrowBack,
                    contentDescription = stringResource(id = R.string.back),
                    tint = if (
                        installGuideTitle.value != null &&
                        !installGuideCanGoBack.value
                    ) {
                        // The 0.45 alpha dims the icon under the same condition that makes enabled
                        // false.
                        MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.45f)
                    } else {
                        MaterialTheme.colorScheme.primary
                    }
                )
            }
        }
    }
}
