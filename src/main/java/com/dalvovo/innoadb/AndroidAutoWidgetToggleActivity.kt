/*
 * Asks AndroidAutoWidgetController to toggle the wireless service, then finishes at once with the
 * exit animation suppressed.
 */
package com.dalvovo.innoadb

import android.app.Activity
import android.os.Bundle

class AndroidAutoWidgetToggleActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AndroidAutoWidgetController.toggleWirelessService(applicationContext)
        finish()
        overridePendingTransition(0, 0)
    }
}
