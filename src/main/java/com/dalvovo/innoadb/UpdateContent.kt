/*
 * Renders an update notice as one text block with the version-check message, the current and new
 * versions, and any non-blank status. While an update runs, it adds a progress bar and a
 * percentage label. Callers own the three state holders, and changing their values recomposes this
 * content.
 */
package com.dalvovo.innoadb

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun UpdateContent(
    update: AppVersionRepository.VersionCheckResult,
    updateStatus: MutableState<String>,
    updateInProgress: MutableState<Boolean>,
    updateProgress: MutableIntState
) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // For example, message "Update available" with versions 1.2 (12) and 1.3 (13) yields the
        // message, a blank line, then one line for each version.
        val message = buildString {
            append(update.message)
            append("\n\nCurrent version: ${update.currentVersionName} (${update.currentVersionCode})")
            append("\nNew version: ${update.latestVersionName} (${update.latestVersionCode})")
            // A blank status adds nothing, so no trailing empty paragraph appears.
            if (updateStatus.value.isNotBlank()) {
                append("\n\n${updateStatus.value}")
            }
        }
        Text(message)
        if (updateInProgress.value) {
            // Progress is stored as a percentage; the indicator reads it lazily as a fraction
            val progressFraction = remember {
                { updateProgress.intValue / 100f }
            }
            LinearProgressIndicator(
                progress = progressFraction,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 12.dp)
            )
            // Reads the same percentage as the bar, so a value of 45 shows as 45% beside a bar
            // filled to 0.45.
            Text(
                text = "${updateProgress.intValue}%",
                modifier = Modifier.padding(top = 6.dp)
            )
        }
    }
}
