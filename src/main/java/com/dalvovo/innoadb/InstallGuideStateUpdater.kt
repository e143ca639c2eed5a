/*
 * Callback that publishes the install guide's current title, back availability and back action
 * into three Compose states owned by the caller.
 */
package com.dalvovo.innoadb

import androidx.compose.runtime.MutableState

internal class InstallGuideStateUpdater(
    private val installGuideTitle: MutableState<String?>,
    private val installGuideCanGoBack: MutableState<Boolean>,
    private val installGuideBackAction: MutableState<(() -> Unit)?>,
) : (String, Boolean, () -> Unit) -> Unit {
    /**
     * Each call overwrites all three values, replacing the previous back action.
     */
    override fun invoke(title: String, canGoBack: Boolean, backAction: () -> Unit) {
        installGuideTitle.value = title
        installGuideCanGoBack.value = canGoBack
        installGuideBackAction.value = backAction
    }
}
