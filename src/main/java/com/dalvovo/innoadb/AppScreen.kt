/*
 * Keeps navigation in a nullable selected tab, where null means the dashboard, plus three pieces
 * of install-guide toolbar state. The install-server tab sets that toolbar state through its
 * updater and resets it through clearInstallGuideToolbar. While a guide title is set, both the
 * toolbar back button and system back defer to the guide's own back action. The dashboard, unlock
 * and debugging screens change tabs through one remembered select action. The discovery screen
 * hands its chosen device to an action built from the view model's host and port setters and the
 * selected tab.
 */
package com.dalvovo.innoadb

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * The signed-in app: a top bar over the dashboard (no tab selected) or the selected tab. An install
 * guide running inside a tab takes over the bar's title and back action.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun AppScreen(
    viewModel: MainViewModel,
    apkPicker: ManagedActivityResultLauncher<String, Uri?>,
    onLogout: () -> Unit,
) {
    // Kept with rememberSaveable, while the install-guide state below uses plain remember.
    val selectedScreen = rememberSaveable { SelectedScreenState() }
    val installGuideTitle = remember { mutableStateOf<String?>(null) }
    val installGuideCanGoBack = remember { mutableStateOf(false) }
    // Holds the callback the guide provides; it is null whenever no guide has set one.
    val installGuideBackAction = remember { mutableStateOf<(() -> Unit)?>(null) }
    val selectTab = remember { SelectMainTabAction(installGuideTitle, installGuideCanGoBack, installGuideBackAction, selectedScreen) }

    // System back does what the toolbar's back does.
    BackHandler(enabled = selectedScreen.value != null) {
        navigateBackFromToolbar(selectedScreen, installGuideTitle, installGuideBackAction, installGuideCanGoBack)
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { AppScreenTopBarTitle(selectedScreen, installGuideTitle)() },
                navigationIcon = { AppScreenBackButton(selectedScreen, installGuideTitle, installGuideBackAction, installGuideCanGoBack)() },
                actions = { LogoutTopBarAction(onLogout)(this) },
            )
        },
    ) { padding ->
        Box(Modifier.padding(padding).fillMaxSize()) {
            // Exactly one screen is composed at a time. Switching tabs removes the old screen,
            // along with any state it keeps with plain remember.
            when (selectedScreen.value) {
                null -> DashboardGrid(selectTab)
                MainTab.ANDROID_AUTO -> AndroidAutoContent()
                MainTab.PROFILE -> ProfileContent()
                MainTab.ABOUT -> AboutContent()
                MainTab.VERSION_LOGS -> VersionLogsContent()
                MainTab.SETTINGS -> AdbSettingsScreen(viewModel, apkPicker)
                // These setter wrappers are built anew on each recomposition, unlike the
                // remembered ones in the settings screen.
                MainTab.DISCOVERY -> AdbDiscoveryScreen(
                    onUseDevice = SettingsHostPortAction(OnHostChangedRef(viewModel), OnPortChangedRef(viewModel), selectedScreen)
                )
                MainTab.UNLOCK -> UnlockContent(selectTab)
                MainTab.TELNET -> TelnetScreen(Modifier.padding(16.dp))
                MainTab.TERMINAL -> TelnetTerminalScreen(Modifier.padding(16.dp))
                MainTab.DEBUGGING -> HeadUnitDebuggingContent(selectTab)
                MainTab.INSTALL_SERVER -> InstallFromServerContent(
                    onInstallGuideStateChange = remember {
                        InstallGuideStateUpdater(installGuideTitle, installGuideCanGoBack, installGuideBackAction)
                    },
                    onInstallGuideClear = {
                        clearInstallGuideToolbar(installGuideTitle, installGuideCanGoBack, installGuideBackAction)
                    },
                )
            }
        }
    }
}

/**
 * Resets all three values together, so the title, the back flag and the back action never
 * disagree. A null title returns back handling to the tab level.
 */
internal fun clearInstallGuideToolbar(
    installGuideTitle: MutableState<String?>,
    installGuideCanGoBack: MutableState<Boolean>,
    installGuideBackAction: MutableState<(() -> Unit)?>,
) {
    installGuideTitle.value = null
    installGuideCanGoBack.value = false
    installGuideBackAction.value = null
}

/** Inside an install guide, back belongs to the guide; otherwise a tab goes back to its parent or the dashboard. */
internal fun navigateBackFromToolbar(
    selectedScreen: MutableState<MainTab?>,
    installGuideTitle: MutableState<String?>,
    installGuideBackAction: MutableState<(() -> Unit)?>,
    installGuideCanGoBack: MutableState<Boolean>,
) {
    // While a guide is shown with canGoBack false, back does nothing at all, not even leave the
    // tab.
    if (installGuideTitle.value != null) {
        if (installGuideCanGoBack.value) installGuideBackAction.value?.invoke()
        return
    }
    // A tab whose parent is null goes back to the dashboard. On the dashboard the value is already
    // null and stays null.
    selectedScreen.value = selectedScreen.value?.parent
}

@Composable
private fun DashboardGrid(onCardClick: (MainTab) -> Unit) {
    // Only tabs with a subtitle get a card. The list is typed as List<Any>, and each item is cast
    // back to MainTab.
    val tabs: List<Any> = MainTab.entries.filter { it.subtitleRes != null }
    LazyVerticalGrid(
        columns = GridCells.Fixed(2),
        contentPadding = PaddingValues(16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Each card is keyed by its tab's name and spans one of the two columns.
        items(
            count = tabs.size,
            key = DashboardItemsKey({ (it as MainTab).name }, tabs),
            span = DashboardItemsSpan({ _, _ -> GridItemSpan(1) }, tabs),
            contentType = DashboardItemsContentType(DashboardItemsNoContentType, tabs),
        ) { index ->
            val tab = tabs[index] as MainTab
            ElevatedCard(
                onClick = DashboardCardClick(onCardClick, tab),
                colors = CardDefaults.elevatedCardColors(containerColor = MaterialTheme.colorScheme.primary),
                modifier = Modifier.fillMaxWidth(),
            ) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    DashboardTabIcon(tab)
                    Text(stringResource(tab.titleRes), color = Color.White, fontWeight = FontWeight.Bold)
                    // The !! cannot fail here, since the filter above keeps only tabs whose
                    // subtitleRes is set.
                    Text(stringResource(tab.subtitleRes!!), color = Color.White, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}
