/*
 * Sends SMS messages, silently through SmsManager when SEND_SMS is granted and otherwise by
 * opening the messaging app with a prefilled smsto: intent. send tries the silent path first and
 * falls back to openCompose when permission is missing or sending throws. sendToMany first drops
 * the device's own numbers via SmsRecipients. It then either sends to each recipient silently or,
 * without permission, shows a Toast and opens one compose screen per recipient on the main thread.
 */
package org.pelsavan.client

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.telephony.SmsManager
import android.util.Log
import android.widget.Toast

import androidx.core.content.ContextCompat

/** Trimite SMS automat dacă permisiunea SEND_SMS e acordată, altfel deschide aplicația Mesaje. */
object SmsSender {

    private const val TAG = "SmsSender"

    fun canSendSilently(context: Context): Boolean =
        ContextCompat.checkSelfPermission(context, android.Manifest.permission.SEND_SMS) ==
            PackageManager.PERMISSION_GRANTED

    fun send(context: Context, phone: String, message: String, preferSilent: Boolean = true): Boolean {
        val number = phone.trim()
        // A blank number returns false without opening any screen.
        if (number.isBlank()) return false
        if (preferSilent && canSendSilently(context)) {
            try {
                @Suppress("DEPRECATION")
                val sms = SmsManager.getDefault()
                // divideMessage splits long text into parts sent as one multipart message. No sent
                // or delivery intents are passed, so true means only that SmsManager accepted the
                // request.
                sms.sendMultipartTextMessage(number, null, sms.divideMessage(message), null, null)
                Log.i(TAG, "SMS silent trimis la $number")
                return true
            } catch (e: Exception) {
                Log.w(TAG, "SMS silent eșuat, fallback Mesaje: ${e.message}")
            }
        }
        return openCompose(context, number, message)
    }

    fun sendToMany(
        context: Context,
        phones: List<String>,
        message: String,
        onNeedManualSend: (() -> Unit)? = null,
    ) {
        val recipients = SmsRecipients.excludeSelfPhones(context, phones)
        if (recipients.isEmpty()) return
        if (canSendSilently(context)) {
            // Return values are ignored here. A recipient whose silent send throws gets a compose
            // screen through send's fallback.
            recipients.forEach { send(context, it, message, preferSilent = true) }
            return
        }
        // The callback runs on the calling thread, before the Toast and compose screens are
        // posted.
        onNeedManualSend?.invoke()
        Handler(Looper.getMainLooper()).post {
            Toast.makeText(
                context,
                "SMS automat blocat de Android — apasă Trimite în Mesaje (${recipients.size} contacte)",
                Toast.LENGTH_LONG
            ).show()
        }
        // Compose screens are staggered 900 ms apart, so index 2 opens after 1800 ms.
        recipients.forEachIndexed { index, number ->
            Handler(Looper.getMainLooper()).postDelayed({
                openCompose(context, number, message)
            }, index * 900L)
        }
    }

    fun openCompose(context: Context, phone: String, message: String): Boolean {
        return try {
            val uri = Uri.parse("smsto:${phone.trim()}")
            Intent(Intent.ACTION_SENDTO, uri).apply {
                // The body is set under both "sms_body" and EXTRA_TEXT, so an app reading either
                // key finds the text.
                putExtra("sms_body", message)
                putExtra(Intent.EXTRA_TEXT, message)
                // NEW_TASK is required when the context is not an Activity, such as a service.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }.also { context.startActivity(it) }
            Log.i(TAG, "Deschis Mesaje pentru $phone")
            true
        } catch (e: Exception) {
            Log.e(TAG, "Nu pot deschide Mesaje: ${e.message}")
            // False when no app handles the intent or starting the activity throws.
            false
        }
    }
}
