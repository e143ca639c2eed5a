/*
 * A factory lambda: each call returns a new nullable String state that starts as null.
 */
package com.dalvovo.innoadb

import androidx.compose.runtime.mutableStateOf

internal val freeAccessFeedbackMessageState = { mutableStateOf<String?>(null) }
