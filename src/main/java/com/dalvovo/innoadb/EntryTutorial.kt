/*
 * Stores one completed flag in private shared preferences and shows a paged dialog over a fixed
 * list of four steps. The caller owns the page number and decides what next, finish and dismiss
 * do, including when to call markCompleted.
 */
package com.dalvovo.innoadb

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

/** The first-run tutorial is shown until it is finished or dismissed once; "?" shows it again. */
object EntryTutorialPreferences {
    private const val PREFS_NAME = "entry_tutorial"
    private const val KEY_COMPLETED = "completed"

    /**
     * A missing key counts as not completed, so a fresh install shows the tutorial.
     */
    fun shouldShow(context: Context): Boolean =
        !context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(KEY_COMPLETED, false)

    fun markCompleted(context: Context) {
        // Written with apply, so the write is asynchronous. No method here sets the flag back to
        // false.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean(KEY_COMPLETED, true).apply()
    }
}

private val tutorialSteps = listOf(
    EntryTutorialStep(R.string.tutorial_service_title, R.string.tutorial_service_body),
    EntryTutorialStep(R.string.tutorial_store_title, R.string.tutorial_store_body),
    EntryTutorialStep(R.string.tutorial_password_title, R.string.tutorial_password_body),
    EntryTutorialStep(R.string.tutorial_widget_title, R.string.tutorial_widget_body),
)

/** One page per step: next until the last page, which finishes; skip dismisses. */
@Composable
internal fun EntryTutorialDialog(page: Int, onNext: () -> Unit, onFinish: () -> Unit, onDismiss: () -> Unit) {
    // Clamping keeps any page index in range: -1 shows the first step and 10 shows the last. The
    // counter below still prints the raw page + 1.
    val step = tutorialSteps[page.coerceIn(tutorialSteps.indices)]
    // Page 3 is the last of the four steps, and any larger page also counts as last, so the
    // confirm button finishes.
    val isLast = page >= tutorialSteps.lastIndex
    // Tapping outside the dialog calls the same onDismiss as Skip.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.tutorial_title)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(stringResource(step.title), style = MaterialTheme.typography.titleMedium)
                Text(stringResource(step.description))
                Text(stringResource(R.string.tutorial_step_count, page + 1, tutorialSteps.size))
            }
        },
        confirmButton = {
            Button(onClick = if (isLast) onFinish else onNext) {
                Text(stringResource(if (isLast) R.string.tutorial_finish else R.string.tutorial_next))
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.tutorial_skip)) } },
    )
}
