/*
 * Sends a check-in from a service worker thread rather than from a broadcast. buildIntent packs a
 * CheckinLocation into extras under the receiver's keys. onHandleIntent unpacks them with the same
 * fallbacks and sends through CheckinManager. It then reuses the receiver's showFeedback for the
 * result notification.
 */
package org.pelsavan.client

import android.app.IntentService
import android.content.Context
import android.content.Intent

class CheckinIntentService : IntentService("CheckinIntentService") {

    companion object {
        fun buildIntent(context: Context, location: CheckinManager.CheckinLocation): Intent {
            return Intent(context, CheckinIntentService::class.java).apply {
                putExtra(CheckinActionReceiver.EXTRA_LOCATION_ID, location.id)
                putExtra(CheckinActionReceiver.EXTRA_LOCATION_LABEL, location.label)
                putExtra(CheckinActionReceiver.EXTRA_LOCATION_EMOJI, location.emoji)
                putExtra(CheckinActionReceiver.EXTRA_LOCATION_SMS, location.sms)
            }
        }
    }

    override fun onHandleIntent(intent: Intent?) {
        // A null intent or a missing id ends the work with nothing sent and no notification.
        intent ?: return
        val id = intent.getStringExtra(CheckinActionReceiver.EXTRA_LOCATION_ID) ?: return
        val label = intent.getStringExtra(CheckinActionReceiver.EXTRA_LOCATION_LABEL) ?: id
        val emoji = intent.getStringExtra(CheckinActionReceiver.EXTRA_LOCATION_EMOJI) ?: "📍"
        val sms = intent.getBooleanExtra(CheckinActionReceiver.EXTRA_LOCATION_SMS, false)
        val location = CheckinManager.CheckinLocation(id, label, emoji, sms)

        // Feedback uses the unpacked label and emoji, so a check-in without a label shows its id
        // in the notification.
        CheckinManager.sendCheckin(
            context = applicationContext,
            location = location,
            onSuccess = {
                CheckinActionReceiver.showFeedback(applicationContext, emoji, label, true)
            },
            onError = {
                CheckinActionReceiver.showFeedback(applicationContext, emoji, label, false)
            }
        )
    }
}
