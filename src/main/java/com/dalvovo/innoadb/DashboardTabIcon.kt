/*
 * Picks a fixed 34 dp white icon for each dashboard tab and gives it no text alternative for
 * accessibility.
 */
package com.dalvovo.innoadb

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Apps
import androidx.compose.material.icons.filled.CloudDownload
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Router
import androidx.compose.material.icons.filled.Terminal
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
internal fun DashboardTabIcon(tab: MainTab) {
    // VERSION_LOGS and ABOUT share the Info icon, and any tab not named here falls back to the
    // Apps icon.
    val icon = when (tab) {
        MainTab.ANDROID_AUTO -> Icons.Default.Router
        MainTab.UNLOCK -> Icons.Default.LockOpen
        MainTab.INSTALL_SERVER -> Icons.Default.CloudDownload
        MainTab.DEBUGGING -> Icons.Default.Terminal
        MainTab.VERSION_LOGS -> Icons.Default.Info
        MainTab.PROFILE -> Icons.Default.Person
        MainTab.ABOUT -> Icons.Default.Info
        else -> Icons.Default.Apps
    }
    // A null contentDescription leaves the icon out of screen reader announcements.
    Icon(
        imageVector = icon,
        contentDescription = null,
        modifier = Modifier.size(34.dp),
        tint = Color.White,
    )
}
