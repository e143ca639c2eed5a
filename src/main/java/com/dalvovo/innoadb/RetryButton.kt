/*
 * Shows a Retry button that bumps the shared retry counter; runLoginGateCheck only runs while that
 * counter is nonzero.
 */
package com.dalvovo.innoadb

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState

@Composable
internal fun RetryButton(retryCounter: MutableIntState) {
    Button(onClick = { retryCounter.intValue++ }) { Text("Retry") }
}
