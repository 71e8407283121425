/*
 * Handles FCM token changes and data pushes for reminders. When a new token arrives and a number
 * and secret are already saved in Prefs, it registers the device again on a background thread. A
 * data push is routed by its "action" field to scheduling or cancelling a reminder through
 * ReminderScheduler, and a sync through ReminderSyncHelper then runs on a separate thread. A
 * scheduled push always restarts the reminder at attempt 1, after all of its earlier attempts have
 * been cleared.
 */
package com.obrira.airemindercall

import android.app.NotificationChannel
import android.app.NotificationManager

import androidx.core.app.NotificationCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class ReminderFirebaseService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        super.onNewToken(token)

        val number = Prefs.getWhatsappNumber(applicationContext)
        val secret = Prefs.getDeviceSecret(applicationContext)

        // Before login nothing is saved; RegistrationActivity sends the current token itself when
        // the user registers.
        if (number.isBlank() || secret.isBlank()) return

        // Failures are only printed; no retry is made here, so the server keeps the old token
        // until the next registration.
        Thread {
            try {
                ReminderApiClient.registerDevice(number, secret, token)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }.start()
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)

        val data = message.data
        // A push without an "action" key is ignored completely, sync included; an unknown action
        // still reaches the sync below.
        val action = data["action"] ?: return

        when (action) {
            "schedule_reminder" -> scheduleReminderFromPush(data)
            "cancel_reminder" -> cancelReminderFromPush(data)
        }

        // Data push এলে latest reminders sync করো
        Thread {
            try {
                ReminderSyncHelper.sync(applicationContext)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }.start()
    }

    private fun scheduleReminderFromPush(data: Map<String, String>) {
        // A missing or non-numeric reminder_id or remind_at drops the push; remind_at is compared
        // with System.currentTimeMillis(), so it is read as epoch milliseconds.
        val reminderId = data["reminder_id"]?.toIntOrNull() ?: return
        val text = data["reminder_text"] ?: "Reminder"
        val remindAt = data["remind_at"]?.toLongOrNull() ?: return

        val alertType = data["alert_type"] ?: "ringtone"
        // alert_type defaults to "ringtone"; any value other than "ringtone" or "both" means no
        // call is scheduled from this push.
        val shouldRing = alertType == "ringtone" || alertType == "both"
        if (!shouldRing) return

        // Example: with now = 1,000,000 and remind_at = 900,000, the trigger becomes 1,005,000;
        // scheduleReminderCallSilent applies the same clamp again.
        val now = System.currentTimeMillis()

        // সময় পার হয়ে গেলে 5 সেকেন্ড পরে trigger করো
        val triggerAt = if (remindAt <= now) now + 5000L else remindAt

        // Clears every attempt and its notification, so the push restarts the reminder from
        // attempt 1.
        ReminderScheduler.cancelAllAttempts(applicationContext, reminderId)

        // When exact alarms are not allowed, the silent variant returns false without showing a
        // toast or a settings screen; the result is ignored here, so the reminder is then left
        // unscheduled.
        ReminderScheduler.scheduleReminderCallSilent(
            context = applicationContext,
            reminderId = reminderId,
            reminderText = text,
            triggerAtMillis = triggerAt,
            attempt = 1
        )
    }

    private fun cancelReminderFromPush(data: Map<String, String>) {
        val reminderId = data["reminder_id"]?.toIntOrNull() ?: return

        // Clears the alarms and notifications for attempts 1 through Prefs.getMaxAttempts.
        ReminderScheduler.cancelAllAttempts(applicationContext, reminderId)
    }

    private fun showDebugNotification(title: String, body: String) {
        val channelId = "firebase_debug_channel"
        val manager = getSystemService(NotificationManager::class.java)

        val channel = NotificationChannel(
            channelId,
            "Firebase Debug",
            NotificationManager.IMPORTANCE_HIGH
        )
        manager.createNotificationChannel(channel)

        val notification = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setContentTitle(title)
            .setContentText(body.take(120))
            .setStyle(
                NotificationCompat.BigTextStyle().bigText(body)
            )
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .build()

        manager.notify(System.currentTimeMillis().toInt(), notification)
    }

    companion object {
        private const val DEBUG_FIREBASE_NOTIFICATION = false
    }
}
