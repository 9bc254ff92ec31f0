package org.pelsavan.client

import android.app.Application

import androidx.work.Configuration

/**
 * The application: it creates the notification channels and schedules the chat poll at start.
 * WorkManager is initialised on demand through Configuration.Provider.
 */
class FamilySafetyApp : Application(), Configuration.Provider {

    override fun onCreate() {
        super.onCreate()
        FamilyPollingManager.createNotificationChannels(this)
        FamilyChatPollWorker.schedule(this)
    }

    override fun getWorkManagerConfiguration(): Configuration = Configuration.Builder().build()
}
