/*
 * Keeps a tracking foreground service running through a periodic WorkManager job. schedule
 * enqueues a unique 15-minute periodic request under one name with the KEEP policy, so repeated
 * calls leave an existing schedule untouched. cancel removes the job by that same name. Each run
 * reads the default shared preference "status" and starts TrackingService only when it is true.
 */
package org.pelsavan.client

import android.content.Context
import android.content.Intent
import android.util.Log

import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters

import java.util.concurrent.TimeUnit

class ServiceRestartWorker(
    context: Context,
    params: WorkerParameters
) : Worker(context, params) {

    override fun doWork(): Result {
        val prefs = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        // A missing "status" key counts as disabled, so nothing starts until it has been stored as
        // true.
        val enabled = prefs.getBoolean("status", false)

        if (enabled) {
            Log.i(TAG, "WorkManager: repornire serviciu tracking")
            try {
                val intent = Intent(applicationContext, TrackingService::class.java)
                ContextCompat.startForegroundService(applicationContext, intent)
            } catch (e: Exception) {
                Log.w(TAG, "WorkManager: nu s-a putut reporni serviciul", e)
            }
        }

        // Success is returned even when the start throws, so a failed restart is not retried early
        // and the next attempt waits for the next period.
        return Result.success()
    }

    companion object {
        private const val TAG = "ServiceRestartWorker"
        private const val WORK_NAME = "ServiceRestartWork"

        fun schedule(context: Context) {
            val request = PeriodicWorkRequestBuilder<ServiceRestartWorker>(
                15, TimeUnit.MINUTES
            ).build()

            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                WORK_NAME,
                ExistingPeriodicWorkPolicy.KEEP,
                request
            )
        }

        fun cancel(context: Context) {
            WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME)
        }
    }
}
