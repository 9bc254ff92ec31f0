/*
 * Forwards three platform calls unchanged and returns their results: building a notification
 * channel, registering a broadcast receiver with flags on TabMainActivity, and constructing a
 * MediaRecorder from a context.
 */
package org.pelsavan.client

import android.app.NotificationChannel
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.MediaRecorder

/** Thin wrappers around platform API calls. */
object ApiModelHelper {
    fun createNotificationChannel(id: String, name: CharSequence, importance: Int): NotificationChannel =
        NotificationChannel(id, name, importance)

    fun registerReceiver(activity: TabMainActivity, receiver: BroadcastReceiver, filter: IntentFilter, flags: Int): Intent? =
        activity.registerReceiver(receiver, filter, flags)

    fun createMediaRecorder(ctx: Context): MediaRecorder =
        MediaRecorder(ctx)
}
