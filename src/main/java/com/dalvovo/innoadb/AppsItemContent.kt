/*
 * Renders one server app from a lazy list as a translucent, outlined, extra-large-rounded card. It
 * resolves the version and size text before handing the app to AppsItemCardContent along with the
 * caller's action buttons. The caller passes the whole list and a position rather than the app
 * itself.
 */
package com.dalvovo.innoadb

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.AppsItemContent(
    items: List<ServerAppRepository.ServerApp>,
    index: Int,
    // The screen's buttons for the card's app.
    actions: @Composable (ServerAppRepository.ServerApp) -> Unit,
) {
    // index must lie within items; an out-of-range position throws before any card is drawn.
    val app = items[index]
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.extraLarge,
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surface.copy(alpha = 0.9f),
            contentColor = MaterialTheme.colorScheme.onSurface,
        ),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.3f)),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp, pressedElevation = 1.dp),
    ) {
        // A blank version shows the localized not-specified string. The trailing lambda forwards
        // this same app to actions.
        AppsItemCardContent(
            app = app,
            versionText = app.version.ifBlank { stringResource(R.string.version_not_specified) },
            // Fall back to the formatted byte count, then to the placeholder text
            sizeText = app.sizeLabel.ifBlank { ServerAppRepository.formatBytes(app.size).ifBlank { stringResource(R.string.size_not_specified) } },
        ) { actions(app) }
    }
}
