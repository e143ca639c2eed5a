/*
 * Picks the update button's inner content from the shared loading flag. While loading it shows a
 * small progress indicator tinted onPrimary, and otherwise it shows the label text.
 */
package com.dalvovo.innoadb

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun RowScope.ProfileContentUpdateButtonContent(isLoading: MutableState<Boolean>) {
    // Reading the state here makes this content recompose whenever loading toggles.
    if (isLoading.value) {
        CircularProgressIndicator(
            modifier = Modifier.size(22.dp),
            color = MaterialTheme.colorScheme.onPrimary,
            strokeWidth = 2.dp
        )
    } else {
        Text("Update password")
    }
}
