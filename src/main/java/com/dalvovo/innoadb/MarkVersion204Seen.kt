/*
 * Records in preferences that the 2.0.4 changelog was seen, then hides the changelog.
 */
package com.dalvovo.innoadb

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

internal class MarkVersion204Seen(
    private val versionLogPrefs: SharedPreferences,
    private val showVersion204Changelog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // apply saves the flag in the background, while the next line hides the changelog at once.
        versionLogPrefs.edit().putBoolean("version_2_0_4_seen", true).apply()
        showVersion204Changelog.value = false
    }
}
