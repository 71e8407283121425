package com.obrira.airemindercall

import android.app.Application
import androidx.work.Configuration

/**
 * Lets WorkManager.getInstance(context) initialise WorkManager on first use, for AutoSyncManager.
 */
class ReminderApp : Application(), Configuration.Provider {
    override fun getWorkManagerConfiguration(): Configuration = Configuration.Builder().build()
}
