/*
 * Switches the main tab after passing the three install guide states to clearInstallGuideToolbar.
 * The title and back button read those states, so the clear runs before the tab is set.
 */
package com.dalvovo.innoadb

import androidx.compose.runtime.MutableState

internal class SelectMainTabAction(
    private val installGuideTitle: MutableState<String?>,
    private val installGuideCanGoBack: MutableState<Boolean>,
    private val installGuideBackAction: MutableState<(() -> Unit)?>,
    private val selectedScreen: MutableState<MainTab?>
) : (MainTab) -> Unit {
    override fun invoke(tab: MainTab) {
        clearInstallGuideToolbar(
            installGuideTitle = installGuideTitle,
            installGuideCanGoBack = installGuideCanGoBack,
            installGuideBackAction = installGuideBackAction
        )

        selectedScreen.value = tab
    }
}
