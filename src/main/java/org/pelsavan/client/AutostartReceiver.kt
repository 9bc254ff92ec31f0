package org.pelsavan.client

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager

/**
 * Pornește serviciul de tracking după repornirea telefonului și la alarma din TrackingFragment,
 * dacă tracking-ul e activ.
 */
class AutostartReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (!PreferenceManager.getDefaultSharedPreferences(context).getBoolean("status", false)) return
        ContextCompat.startForegroundService(context, Intent(context, TrackingService::class.java))
    }
}
