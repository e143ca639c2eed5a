/*
 * Supplies the top bar actions slot with one icon button, tinted in the theme error colour, that
 * runs the given logout callback when tapped.
 */
package com.dalvovo.innoadb

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource

internal class LogoutTopBarAction(
    private val onLogoutClick: () -> Unit
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        IconButton(
            onClick = onLogoutClick
        ) {
            Icon(
                painter = painterResource(id = R.drawable.ic_key_off),
                contentDescription = stringResource(id = R.string.logout),
                tint = MaterialTheme.colorScheme.error
            )
        }
    }
}
