/*
 * Removes the device's own phone numbers from SMS recipient lists. Numbers are compared in the
 * nine-digit form produced by normalizePhone. Own numbers come from a comma-separated cache in the
 * default shared preferences or, failing that, from TelephonyManager and SubscriptionManager. When
 * no own number can be found, both exclude functions return the list without filtering out any
 * number.
 */
package org.pelsavan.client

import android.content.Context
import android.os.Build
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager

import androidx.preference.PreferenceManager

/** Filtrează destinatarii SMS — niciodată nu trimite spre numărul telefonului propriu. */
object SmsRecipients {

    private const val PREFS_OWN_PHONES = "sms_own_phone_norm"

    fun excludeSelf(context: Context, contacts: List<EmergencyContact>): List<EmergencyContact> {
        val self = ownNormalizedNumbers(context)
        if (self.isEmpty()) return contacts
        // A contact whose phone cannot be normalized is kept, because isOwnNumber returns false
        // for it.
        return contacts.filter { !isOwnNumber(it.phone, self) }
    }

    fun excludeSelfPhones(context: Context, phones: List<String>): List<String> {
        val self = ownNormalizedNumbers(context)
        return if (self.isEmpty()) {
            // Even with no own number known, entries are trimmed, blanks are dropped and exact
            // duplicates are removed. distinct compares the trimmed text, so "0722123456" and
            // "+40722123456" both remain.
            phones.map { it.trim() }.filter { it.isNotBlank() }.distinct()
        } else {
            phones.map { it.trim() }
                .filter { it.isNotBlank() && !isOwnNumber(it, self) }
                .distinct()
        }
    }

    fun isOwnNumber(context: Context, phone: String): Boolean =
        isOwnNumber(phone, ownNormalizedNumbers(context))

    private fun isOwnNumber(phone: String, self: Set<String>): Boolean {
        val norm = normalizePhone(phone) ?: return false
        if (self.contains(norm)) return true
        val suffix = norm.takeLast(9)
        return self.any { it.takeLast(9) == suffix }
    }

    fun ownNormalizedNumbers(context: Context): Set<String> {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val tracker = prefs.getString("id", "") ?: ""
        val cached = parseCached(prefs.getString(PREFS_OWN_PHONES, null))
        // The cache is used only while the "id" preference is non-blank. Otherwise the numbers are
        // read again from telephony on every call.
        if (cached.isNotEmpty() && tracker.isNotBlank()) return cached

        val numbers = mutableSetOf<String>()
        try {
            val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            normalizePhone(tm.line1Number)?.let { numbers.add(it) }
            // SubscriptionManager lists a number for each active SIM from API 22 on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                val sub = context.getSystemService(SubscriptionManager::class.java)
                sub?.activeSubscriptionInfoList?.forEach { info ->
                    normalizePhone(info.number)?.let { numbers.add(it) }
                }
            }
        } catch (_: Exception) { }

        // The cache is written only when at least one number was found and "id" is set, so an
        // empty result never hides a later lookup.
        if (numbers.isNotEmpty() && tracker.isNotBlank()) {
            prefs.edit()
                .putString(PREFS_OWN_PHONES, numbers.joinToString(","))
                .apply()
        }
        return numbers
    }

    private fun parseCached(raw: String?): Set<String> {
        if (raw.isNullOrBlank()) return emptySet()
        return raw.split(',').mapNotNull { normalizePhone(it) }.toSet()
    }

    fun normalizePhone(phone: String?): String? {
        if (phone.isNullOrBlank()) return null
        // Example: "+40 722 123 456" becomes "+40722123456", then "40722123456", then "722123456"
        // after the "40" prefix is dropped at length 11. "0722123456" loses its leading 0 at
        // length 10 and gives the same result.
        var n = phone.replace(Regex("[^0-9+]"), "")
        if (n.startsWith("+")) n = n.drop(1)
        if (n.startsWith("00")) n = n.drop(2)
        if (n.startsWith("40") && n.length >= 11) n = n.drop(2)
        if (n.startsWith("0") && n.length >= 10) n = n.drop(1)
        // Fewer than nine digits yields null. Longer input keeps only its last nine digits.
        if (n.length < 9) return null
        return n.takeLast(9)
    }
}
