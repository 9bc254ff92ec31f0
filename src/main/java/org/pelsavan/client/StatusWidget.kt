/*
 * Shows the tracking on/off state on home-screen widgets, with an image chosen from a flag and a
 * tap that opens MainActivity. The flag comes from the two service broadcasts in onReceive, or, on
 * a regular widget update, from the "status" preference, which defaults to off.
 */
package org.pelsavan.client

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews

import androidx.preference.PreferenceManager

class StatusWidget : AppWidgetProvider() {
    override fun onReceive(context: Context, intent: android.content.Intent) {
        // The two service actions carry the new state in the action itself, so the preference is
        // not read; other actions go to the base class, which dispatches onUpdate.
        when (intent.action) {
            "ro.autovel.familysafety.action.SERVICE_STARTED" -> {
                updateWidgets(context, true)
            }
            "ro.autovel.familysafety.action.SERVICE_STOPPED" -> {
                updateWidgets(context, false)
            }
            else -> super.onReceive(context, intent)
        }
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        val isEnabled = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("status", false)
        update(context, appWidgetManager, appWidgetIds, isEnabled)
    }

    fun updateWidgets(context: Context, enabled: Boolean) {
        val appWidgetManager = AppWidgetManager.getInstance(context)
        // Returns every placed instance of this provider; if none is placed, the array is empty
        // and nothing is drawn.
        val widgetIds = appWidgetManager.getAppWidgetIds(ComponentName(context, StatusWidget::class.java.name))
        update(context, appWidgetManager, widgetIds, enabled)
    }

    private fun update(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray, enabled: Boolean) {
        for (appWidgetId in appWidgetIds) {
            val views = RemoteViews(context.packageName, R.layout.status_widget)
            views.setImageViewResource(R.id.image_enabled,
                    if (enabled) R.mipmap.ic_start else R.mipmap.ic_stop)
            // Request code 0 and an identical intent give all widgets one shared PendingIntent.
            views.setOnClickPendingIntent(R.id.image_enabled, PendingIntent.getActivity(
                    context,
                    0,
                    android.content.Intent(context, MainActivity::class.java),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            ))
            appWidgetManager.updateAppWidget(appWidgetId, views)
        }
    }

}
