package com.obrira.airemindercall

import android.content.Context
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

object AutoSyncManager {
    const val WORK_NAME = "reminder_auto_sync"

    /**
     * Enqueues ReminderSyncWorker every 15 minutes, WorkManager's shortest period. KEEP leaves an
     * already enqueued sync as it is, so every launch may call this.
     */
    fun startAutoSync(context: Context) {
        val request = PeriodicWorkRequest.Builder(ReminderSyncWorker::class.java, 15, TimeUnit.MINUTES).build()
        WorkManager.getInstance(context)
            .enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, request)
    }
}
