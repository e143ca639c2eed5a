/*
 * Renders the version gate's block message as a Compose Text.
 */
package com.dalvovo.innoadb

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class GateBlockMessage(
    private val gate: AppVersionRepository.VersionGateResult
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // A null, empty or whitespace-only message falls back to the fixed sentence, so the screen
        // never shows blank text.
        Text(
            text = gate.blockMessage?.takeIf { message -> message.isNotBlank() }
                ?: "The application cannot start without a successful version check."
        )
    }
}
