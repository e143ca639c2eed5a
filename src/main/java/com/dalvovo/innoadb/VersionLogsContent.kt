/*
 * Shows the 2.0.4 change list in a scrolling column and shows the same text again in a dialog
 * until a preference flag marks it seen. The flag is read once into a remembered state.
 * MarkVersion204Seen, given the preferences and that state, serves as both the dismiss handler and
 * the Close handler, so either way of leaving the dialog takes the same path.
 */
package com.dalvovo.innoadb

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

private const val VERSION_2_0_4_CHANGES = """2.0.4
- Wireless Android Auto helper with a home-screen widget, launcher shortcuts and Bluetooth auto-start
- Install shop apps on the HeadUnit over Telnet, with store codes and free apps
- HeadUnit debugging over Telnet and ADB: applications, APK install, VIN and terminal
- Update notifications"""

/** The version log; the 2.0.4 changes also show once as a dialog. */
@Composable
internal fun VersionLogsContent() {
    val context = LocalContext.current
    // Remembered so the preferences object is fetched once for this composition, not on each
    // recomposition.
    val versionLogPrefs = remember { context.getSharedPreferences("version_logs", Context.MODE_PRIVATE) }
    val showVersion204Changelog = remember {
        // The dialog shows when version_2_0_4_seen is missing or false; the preference is read
        // only when this state is first remembered.
        ShowVersion204ChangelogState().apply { value = !versionLogPrefs.getBoolean("version_2_0_4_seen", false) }
    }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(stringResource(R.string.app_changes_title), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        Text(VERSION_2_0_4_CHANGES)
    }
    // The dialog stays composed for as long as this state's value is true.
    if (showVersion204Changelog.value) {
        val markSeen = MarkVersion204Seen(versionLogPrefs, showVersion204Changelog)
        AlertDialog(
            onDismissRequest = markSeen,
            title = { Text(stringResource(R.string.app_changes_title)) },
            text = { Text(VERSION_2_0_4_CHANGES) },
            confirmButton = { TextButton(onClick = markSeen) { Text(stringResource(R.string.close)) } },
        )
    }
}
