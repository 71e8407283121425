/*
 * Runs one reminder sync as a WorkManager job and returns its three counts as output data under
 * the keys fetched, scheduled and skipped. Any exception thrown during the sync, including a
 * failed fetch, makes WorkManager retry the job later instead of marking it failed.
 */
package com.obrira.airemindercall

import android.content.Context
import androidx.work.Data
import androidx.work.Worker
import androidx.work.WorkerParameters

class ReminderSyncWorker(
    context: Context,
    params: WorkerParameters
) : Worker(context, params) {

    override fun doWork(): Result {
        return try {
            val result = ReminderSyncHelper.sync(applicationContext)

            val outputData = Data.Builder()
                .putInt("fetched", result.fetchedCount)
                .putInt("scheduled", result.scheduledCount)
                .putInt("skipped", result.skippedCount)
                .build()

            Result.success(outputData)
        } catch (e: Exception) {
            e.printStackTrace()
            Result.retry()
        }
    }
}
