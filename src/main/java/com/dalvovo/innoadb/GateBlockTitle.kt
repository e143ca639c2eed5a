/*
 * Renders the version gate's block title as a Compose Text, using "Version check" when the title
 * is null or blank.
 */
package com.dalvovo.innoadb

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class GateBlockTitle(
    private val gate: AppVersionRepository.VersionGateResult
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text(
            text = gate.blockTitle?.takeIf { title -> title.isNotBlank() } ?: "Version check"
        )
    }
}
