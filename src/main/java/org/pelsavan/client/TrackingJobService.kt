package org.pelsavan.client

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.util.Log

import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager

/**
 * JobScheduler watchdog — repornește serviciul de tracking la ~60s dacă acesta e activ.
 */
class TrackingJobService : JobService() {

    companion object {
        private const val JOB_ID      = 1001
        private const val INTERVAL_MS = 60_000L   // interval minim recuperare: 60s
        private const val TAG         = "TrackingJobService"

        /** Programează job-ul watchdog. */
        fun schedule(context: Context) {
            // Any scheduling error is caught and logged, so callers never see an exception.
            try {
                val jobScheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
                // Anulăm orice job existent cu același ID înainte de re-programare
                jobScheduler.cancel(JOB_ID)
                // The job runs between 60 and 120 s after scheduling. Reaching the deadline runs
                // it even if the network constraint is unmet.
                val job = JobInfo.Builder(
                    JOB_ID,
                    ComponentName(context, TrackingJobService::class.java)
                )
                    .setMinimumLatency(INTERVAL_MS)          // nu rula mai devreme de 60s
                    .setOverrideDeadline(INTERVAL_MS * 2)    // obligatoriu în 120s
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPersisted(true)                       // reprogramat automat după reboot
                    .build()
                jobScheduler.schedule(job)
                Log.i(TAG, "JobScheduler programat cu succes")
            } catch (e: Exception) {
                Log.w(TAG, "JobScheduler schedule failed: ${e.message}")
            }
        }

        /** Anulează job-ul JobScheduler. */
        fun cancel(context: Context) {
            try {
                val jobScheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
                jobScheduler.cancel(JOB_ID)
            } catch (e: Exception) {
                Log.w(TAG, "JobScheduler cancel failed: ${e.message}")
            }
        }
    }

    override fun onStartJob(params: JobParameters): Boolean {
        val prefs = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        // The job reschedules itself only while status is on. Once tracking stops, the chain ends
        // at the next run.
        if (prefs.getBoolean("status", false)) {
            Log.i(TAG, "JobScheduler watchdog: repornire serviciu tracking")
            try {
                ContextCompat.startForegroundService(
                    applicationContext,
                    Intent(applicationContext, TrackingService::class.java)
                )
            } catch (e: Exception) {
                Log.w(TAG, "JobScheduler: nu s-a putut porni serviciul: ${e.message}")
            }
            // Reprogramează job-ul pentru următoarele 60s (pattern periodic manual)
            schedule(applicationContext)
        }
        // All work is done synchronously, so the job is marked finished without a retry. Returning
        // false says nothing is still running.
        jobFinished(params, false)
        return false
    }

    /**
     * Returning true asks the system to retry the job using its backoff policy.
     */
    override fun onStopJob(params: JobParameters) = true // reprogramează dacă sistemul îl oprește
}
