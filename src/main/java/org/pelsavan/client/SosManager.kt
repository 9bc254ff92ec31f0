package org.pelsavan.client

import android.content.Context

import androidx.preference.PreferenceManager

/**
 * Starea SOS, păstrată în preferințe ca s-o vadă toate ecranele, și alerta propriu-zisă: SMS la
 * contactele de urgență, evenimentul "sos" pe server și captura foto/video.
 */
class SosManager(private val context: Context) {

    private val prefs = PreferenceManager.getDefaultSharedPreferences(context)

    val isSosActive: Boolean
        get() = prefs.getBoolean(KEY_SOS_ACTIVE, false)

    /**
     * onResult gets true when at least one recipient exists. In test mode no SMS is sent and the
     * event says "test".
     */
    fun triggerSos(onResult: (Boolean) -> Unit) {
        prefs.edit().putBoolean(KEY_SOS_ACTIVE, true).apply()
        val testMode = prefs.getBoolean(SafetyPreferences.KEY_SOS_TEST_MODE, false)
        val recipients = ContactsManager.getSosRecipients(context)
        val name = prefs.getString("device_name", "") ?: ""
        val pos = LastKnownPositionStore.readLatLon(context)
        val text = buildString {
            append("🆘 SOS! $name are nevoie de ajutor.")
            if (pos != null) append(" Locație: https://maps.google.com/?q=${pos.first},${pos.second}")
        }
        if (!testMode) SmsSender.sendToMany(context, recipients.map { it.phone }, text)
        SafetyEventLogger.log(context, "sos", if (testMode) "test" else "live")
        SosMediaOrchestrator.onSosTriggered(context, testMode)
        onResult(recipients.isNotEmpty())
    }

    fun deactivateSos() {
        prefs.edit().putBoolean(KEY_SOS_ACTIVE, false).apply()
        val name = prefs.getString("device_name", "") ?: ""
        if (!prefs.getBoolean(SafetyPreferences.KEY_SOS_TEST_MODE, false)) {
            SmsSender.sendToMany(
                context,
                ContactsManager.getSosRecipients(context).map { it.phone },
                "✅ $name a anulat alerta SOS. Totul este în regulă."
            )
        }
        SafetyEventLogger.log(context, "sos_cancel", null)
    }

    companion object {
        private const val KEY_SOS_ACTIVE = "sos_active"
    }
}
