/*
 * Foreground service that runs ReminderSyncHelper.sync about once a minute while it is alive.
 * onCreate registers the low-importance notification channel that startForeground then uses,
 * onStartCommand posts a self-rescheduling runnable to the main-thread handler, and onDestroy
 * clears the flag and removes pending posts to stop the loop. Each tick starts a fresh background
 * thread for the sync itself, so the handler only does the scheduling.
 */
package com.obrira.airemindercall

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat

class FastSyncService : Service() {

    companion object {
        private const val SYNC_INTERVAL_MS = 60 * 1000L
        private const val NOTIFICATION_ID = 7001
        private const val CHANNEL_ID = "fast_reminder_sync_channel"
    }

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Guards against posting a second loop when onStartCommand is delivered again to a service
     * that is already running.
     */
    private var isRunning = false

    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Called on every start command, including repeated ones, so the service stays in the
        // foreground.
        startForeground(NOTIFICATION_ID, buildNotification())

        if (!isRunning) {
            isRunning = true
            handler.post(syncRunnable)
        }

        // Asks the system to recreate the service after it is killed; the new instance starts with
        // isRunning false and begins a fresh loop.
        return START_STICKY
    }

    override fun onDestroy() {
        isRunning = false
        handler.removeCallbacks(syncRunnable)
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private val syncRunnable = object : Runnable {
        override fun run() {
            // Stops a tick that was already queued when onDestroy ran.
            if (!isRunning) return

            Thread {
                try {
                    // Sync runs off the main thread; this runnable reschedules itself every minute.
                    ReminderSyncHelper.sync(applicationContext)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }.start()

            // The next tick is scheduled one minute after this one, without waiting for the sync
            // thread to finish.
            handler.postDelayed(this, SYNC_INTERVAL_MS)
        }
    }

    private fun buildNotification(): Notification =
        NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setContentTitle("AiReminderCall Fast Sync")
            .setContentText("Checking WhatsApp reminders every 1 minute")
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOngoing(true)
            .build()

    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Fast Reminder Sync",
            NotificationManager.IMPORTANCE_LOW
        )
        channel.description = "Keeps reminder sync active every 1 minute"
        val manager = getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(channel)
    }
}
