package com.dalvovo.innoadb

import androidx.compose.runtime.MutableState

private class InstallGuideStateUpdaterB(
    private val installGuideTitle: MutableState<String?>,
    private val installGuideCanGoBack: MutableState<Boolean>,
    private val installGuideBackAction: MutableState<(() -> Unit)?>,
) : (String, Boolean, () -> Unit) -> Unit {
    override fun invoke(title: String, canGoBack: Boolean, backAction: () -> Unit) {
        installGuideTitle.value = title
        installGuideCanGoBack.value = canGoBack
        installGuideBackAction.value = backAction
    }
}
