/*
 * Acts as a trampoline activity with no UI of its own. For the shortcut action it starts
 * AndroidAutoWifiService in the foreground with the intent from openHeadUnitAppIntent, then shows
 * a short toast on success or a longer one naming the error. It always finishes right away.
 */
package com.dalvovo.innoadb

import android.app.Activity
import android.os.Bundle
import android.widget.Toast
import androidx.core.content.ContextCompat

class AndroidAutoShortcutActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Any other action, or a null intent, skips straight to finishing.
        if (intent?.action == ACTION_SHORTCUT_OPEN) {
            // runCatching catches exceptions thrown by startForegroundService, so the activity
            // still finishes instead of crashing.
            val error = runCatching {
                ContextCompat.startForegroundService(
                    applicationContext,
                    AndroidAutoWifiService.openHeadUnitAppIntent(applicationContext)
                )
            }.exceptionOrNull()

            if (error == null) {
                Toast.makeText(
                    applicationContext,
                    "AA Open...",
                    Toast.LENGTH_SHORT
                ).show()
            } else {
                // Falls back to the exception's class name when the message is null or blank, so
                // the toast always names something.
                val errorMessage = error.message?.takeIf { it.isNotBlank() } ?: error.javaClass.simpleName
                Toast.makeText(
                    applicationContext,
                    "AA Open failed: $errorMessage",
                    Toast.LENGTH_LONG
                ).show()
            }
        }

        // Removes the task from recents, and the zero transition suppresses the exit animation.
        finishAndRemoveTask()
        overridePendingTransition(0, 0)
    }

    companion object {
        const val ACTION_SHORTCUT_OPEN = "com.dalvovo.innoadb.shortcut.OPEN_HEADUNIT_ANDROID_AUTO"
    }
}
