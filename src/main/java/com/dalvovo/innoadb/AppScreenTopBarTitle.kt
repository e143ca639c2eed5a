/*
 * Builds the top bar title from two shared states. With no screen selected, it shows the app icon
 * beside the bold app name. Once a screen is selected, it shows a single bold line instead, which
 * prefers the install guide title over the screen's titleRes string.
 */
package com.dalvovo.innoadb

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

internal class AppScreenTopBarTitle(
    private val selectedScreen: MutableState<MainTab?>,
    private val installGuideTitle: MutableState<String?>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        val activeSelectedScreen = selectedScreen.value

        // A null selection means no screen is open, which is also the case where the back button
        // in the same bar draws nothing.
        if (activeSelectedScreen == null) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The content description is null because the app name text next to the icon
                // already labels the row.
                Image(
                    painter = painterResource(id = R.drawable.innotoolbox_icon),
                    contentDescription = null,
                    modifier = Modifier.size(30.dp)
                )

                Text(
                    text = stringResource(id = R.string.app_name),
                    color = MaterialTheme.colorScheme.onSurface,
                    fontWeight = FontWeight.Bold
                )
            }
        } else {
            // A non-null guide title wins over the tab title, so "Step 2" is shown whatever
            // titleRes names.
            val title = installGuideTitle.value ?: stringResource(
                id = activeSelectedScreen.titleRes
            )

            // Ellipsis with a single line keeps long guide titles from wrapping inside the bar.
            Text(
                text = title,
                color = MaterialTheme.colorScheme.onSurface,
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }
    }
}
