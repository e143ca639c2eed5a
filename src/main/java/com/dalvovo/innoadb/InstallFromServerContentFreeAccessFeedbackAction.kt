/*
 * Returns a lambda that resets both free-access feedback fields to null when invoked.
 */
package com.dalvovo.innoadb

import androidx.compose.runtime.MutableState

fun InstallFromServerContentFreeAccessFeedbackAction(
    freeAccessFeedbackTitle: MutableState<String?>,
    freeAccessFeedbackMessage: MutableState<String?>
) = {
    freeAccessFeedbackTitle.value = null
    freeAccessFeedbackMessage.value = null
}
