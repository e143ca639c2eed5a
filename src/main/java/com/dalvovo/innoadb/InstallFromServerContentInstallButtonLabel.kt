/*
 * Renders an install button's label as one small line; the RowScope receiver allows calls only
 * from Row content.
 */
package com.dalvovo.innoadb

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow

@Composable
fun RowScope.InstallFromServerContentInstallButtonLabel(
    installActionText: String
) {
    // Wrapping is off, so a long label ends in an ellipsis instead of taking a second line.
    Text(
        installActionText,
        maxLines = 1,
        softWrap = false,
        overflow = TextOverflow.Ellipsis,
        style = MaterialTheme.typography.labelSmall
    )
}
