package org.pelsavan.client

import android.content.Context
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

/**
 * Poll periodic (la 15 minute) pentru notificări chat.
 */
class FamilyChatPollWorker(appContext: Context, params: WorkerParameters) : Worker(appContext, params) {

    override fun doWork(): Result {
        // The poll runs on a thread of its own; the work ends when that thread does.
        FamilyChatNotifier.poll(applicationContext)?.join()
        return Result.success()
    }

    companion object {
        private const val WORK_NAME = "family_chat_poll"

        fun schedule(context: Context) {
            val request = PeriodicWorkRequest.Builder(FamilyChatPollWorker::class.java, 15L, TimeUnit.MINUTES)
                .build()
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                WORK_NAME,
                ExistingPeriodicWorkPolicy.KEEP,
                request,
            )
        }
    }
}
