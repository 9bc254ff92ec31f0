/*
 * Starts SosMediaCaptureActivity when an SOS fires, passing as extras the photo and video choices
 * read from settings and the test flag. Nothing starts when both choices are off, and a failed
 * start is logged rather than thrown.
 */
package org.pelsavan.client

import android.content.Context
import android.content.Intent
import androidx.preference.PreferenceManager

/** Pornește captura foto/video la SOS, dacă e activată în setări (și în modul test). */
object SosMediaOrchestrator {
    fun onSosTriggered(context: Context, testMode: Boolean) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val wantPhoto = prefs.getBoolean("safety_sos_media_photo", false)
        val wantVideo = prefs.getBoolean("safety_sos_media_video", false)
        if (!wantPhoto && !wantVideo) return
        try {
            val intent = Intent(context, SosMediaCaptureActivity::class.java).apply {
                // NEW_TASK is required when the given context is not an activity, which it need
                // not be here.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                putExtra(SosMediaCaptureActivity.EXTRA_TEST_MODE, testMode)
                putExtra(SosMediaCaptureActivity.EXTRA_ENABLE_PHOTO, wantPhoto)
                putExtra(SosMediaCaptureActivity.EXTRA_ENABLE_VIDEO, wantVideo)
            }
            context.startActivity(intent)
        } catch (e: Exception) {
            SafetyEventLogger.log(context, "sos_media_start_failed", e.message)
        }
    }
}
