/*
 * Marks the update as dismissed only when it is not forced. For a forced update the call changes
 * nothing.
 */
package com.dalvovo.innoadb

import androidx.compose.runtime.MutableState

class OptionalUpdateDismissAction(
    private val update: AppVersionRepository.VersionCheckResult,
    private val optionalUpdateDismissed: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        if (!update.forceUpdate) {
            optionalUpdateDismissed.value = true
        }
    }
}
