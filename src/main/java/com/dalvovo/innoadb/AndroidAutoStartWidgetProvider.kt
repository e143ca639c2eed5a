/*
 * Passes all widget rendering to AndroidAutoWidgetController. onUpdate redraws only the ids the
 * system passes in. onEnabled, which runs when the first instance is placed, redraws every
 * instance of this provider.
 */
package com.dalvovo.innoadb

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context

/**
 * Android Auto widget provider.
 *
 * Rendering of the round logo button is delegated to [AndroidAutoWidgetController].
 */
class AndroidAutoStartWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        appWidgetIds.forEach { appWidgetId ->
            AndroidAutoWidgetController.updateWidget(context, appWidgetManager, appWidgetId)
        }
    }

    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        AndroidAutoWidgetController.updateAllWidgets(context.applicationContext)
    }
}
