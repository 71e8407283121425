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

/**
 * Posts one notification per missed attempt; tapping it reopens IncomingCallActivity with the same
 * reminder and attempt.
 */
object MissedCallNotification {
    private const val CHANNEL_ID = "missed_reminder_call_channel"
    private const val CHANNEL_NAME = "Missed Reminder Calls"

    fun show(context: Context, reminderId: Int, reminderText: String, attempt: Int) {
        // Runs on every call; re-creating an existing channel keeps the user's importance setting.
        createChannel(context)

        // On Android 13+ without the permission the miss is dropped with no notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            return
        }

        val openIntent = Intent(context, IncomingCallActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra("reminder_id", reminderId)
            putExtra("reminder_text", reminderText)
            putExtra("attempt", attempt)
        }

        val operationFlags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE

        // Request code varies with reminder and attempt, e.g. reminder 12 attempt 2 gives 9014.
        // FLAG_UPDATE_CURRENT then replaces extras only on a matching intent.
        val pendingIntent = PendingIntent.getActivity(
            context,
            reminderId + 9000 + attempt,
            openIntent,
            operationFlags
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

        // Id reminderId + 5000 + attempt, e.g. 5014, so each attempt shows as its own
        // notification.
        NotificationManagerCompat.from(context).notify(reminderId + 5000 + attempt, notification)
    }

    private fun createChannel(context: Context) {
        val channel = NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH).apply {
            description = "Shows missed reminder call notifications"
        }
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(channel)
    }
}
