/*
 * Posts one high-priority missed-call notification per reminder attempt, and tapping it opens
 * IncomingCallActivity with the reminder id, text and attempt number. The channel is created first
 * on each call. On API 33 and up nothing is posted without notification permission, and the caller
 * gets no signal that the post was dropped. Each attempt gets its own action, request code and
 * notification id, so attempts do not replace one another.
 */
package com.obrira.airemindercall

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

object MissedCallNotification {
    private const val CHANNEL_ID = "missed_reminder_call_channel"
    private const val CHANNEL_NAME = "Missed Reminder Calls"
    private const val NOTIFICATION_TAG = "missed_call"

    fun show(context: Context, reminderId: Int, reminderText: String, attempt: Int) {
        // Creating a channel whose id already exists does not reset the user's importance
        // settings, so repeating this on every show is allowed.
        createChannel(context)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            return
        }

        val openIntent = Intent(context, IncomingCallActivity::class.java).apply {
            // NEW_TASK is required because context may not be an Activity. CLEAR_TOP brings an
            // IncomingCallActivity already in the task forward by clearing the activities above
            // it, instead of stacking another.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            action = "com.obrira.airemindercall.REMINDER_CALL_$reminderId.$attempt"
            putExtra("reminder_id", reminderId)
            putExtra("reminder_text", reminderText)
            putExtra("attempt", attempt)
        }

        // Request code is reminderId + 9000 + attempt, e.g. 9014 for reminder 12 attempt 2. The
        // action names the reminder and attempt, so FLAG_UPDATE_CURRENT replaces extras only on
        // this attempt's own intent.
        val pendingIntent = PendingIntent.getActivity(
            context,
            reminderId + 9000 + attempt,
            openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notification: Notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.sym_call_missed)
            .setContentTitle("Missed Reminder Call")
            .setContentText(reminderText)
            .setStyle(NotificationCompat.BigTextStyle().bigText("Missed reminder call: $reminderText\nAttempt: $attempt"))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_MISSED_CALL)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .build()

        // Tag and id 5000 + reminderId*100 + attempt, e.g. 6202 for reminder 12 attempt 2, so each
        // attempt shows as its own notification.
        NotificationManagerCompat.from(context).notify(NOTIFICATION_TAG, 5000 + reminderId * 100 + attempt, notification)
    }

    /**
     * IMPORTANCE_HIGH on the channel matches PRIORITY_HIGH on the builder, covering both
     * channel-based and priority-based ranking.
     */
    private fun createChannel(context: Context) {
        val channel = NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH).apply {
            description = "Shows missed reminder call notifications"
        }
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(channel)
    }
}
