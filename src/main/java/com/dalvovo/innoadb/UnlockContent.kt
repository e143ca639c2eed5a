/*
 * Shows the UNLOCK tab's title, description and commands, the commands in a monospace font. Two
 * buttons hand MainTab.TELNET or MainTab.TERMINAL to onOpenTab, and switching the tab is left to
 * the caller.
 */
package com.dalvovo.innoadb

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp

/** The UNLOCK tab: the unlock command, sent from the Telnet console or terminal. */
@Composable
internal fun UnlockContent(onOpenTab: (MainTab) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(text = stringResource(R.string.unlock_headunit), style = MaterialTheme.typography.titleLarge)
        Text(text = stringResource(R.string.unlock_description))
        Text(text = stringResource(R.string.unlock_commands), fontFamily = FontFamily.Monospace)
        // Both buttons only call onOpenTab; nothing is sent to the HeadUnit from this screen.
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            Button(onClick = { onOpenTab(MainTab.TELNET) }) { Text(text = stringResource(R.string.telnet)) }
            Button(onClick = { onOpenTab(MainTab.TERMINAL) }) { Text(text = stringResource(R.string.terminal)) }
        }
    }
}
