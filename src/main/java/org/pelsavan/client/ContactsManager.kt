package org.pelsavan.client

import android.content.Context

import androidx.preference.PreferenceManager

/**
 * Contactele de urgență. In this form there is one: the number that MainActivity's setup dialog
 * or the Settings tab saves as "emergency_number".
 */
object ContactsManager {

    fun getContacts(context: Context): List<EmergencyContact> {
        val phone = PreferenceManager.getDefaultSharedPreferences(context)
            .getString("emergency_number", "")?.trim().orEmpty()
        return if (phone.isBlank()) emptyList() else listOf(EmergencyContact("Contact de urgență", phone))
    }

    /** The contacts that get SMS alerts: never this phone's own number, never a blank one. */
    fun getSosRecipients(context: Context): List<EmergencyContact> =
        SmsRecipients.excludeSelf(context, getContacts(context)).filter { it.phone.isNotBlank() }
}
