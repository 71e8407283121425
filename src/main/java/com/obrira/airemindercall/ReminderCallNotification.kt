/*
 * Posts and clears the ringing "incoming call" notification for one attempt of one reminder.
 * show() first makes sure the high-importance ringtone channel exists, and on Android 13 and later
 * it returns without posting unless POST_NOTIFICATIONS is granted. It then posts an ongoing,
 * insistent notification whose full-screen and content intents open IncomingCallActivity with the
 * reminder id, text and attempt. cancel() recomputes the same tag and id from the reminderId and
 * attempt pair, so callers must pass the same pair to both methods.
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
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

object ReminderCallNotification {
    /**
     * An app cannot change a channel's sound or importance once the channel exists, so these
     * settings live under this id, and createChannel deletes the three earlier ids.
     */
    private const val CHANNEL_ID = "incoming_reminder_call_channel_v4"
    private const val CHANNEL_NAME = "Incoming Reminder Calls"

    /**
     * Call notifications carry this tag, so the untagged legacy id that cancel() also clears is never
     * one of them.
     */
    private const val NOTIFICATION_TAG = "reminder_call"

    fun show(context: Context, reminderId: Int, reminderText: String, attempt: Int) {
        // The channel is created on every show() call; calling createNotificationChannel again
        // with an existing id does not reset the user's changes to that channel.
        createChannel(context)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val granted = context.checkSelfPermission(
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED

            // When permission is missing the call returns silently: no notification, no
            // full-screen intent, and no error is reported to the caller.
            if (!granted) return
        }

        // NEW_TASK is required because the context may not be an activity; CLEAR_TOP together with
        // SINGLE_TOP reuses an IncomingCallActivity already on top instead of stacking a second
        // one.
        val intent = Intent(context, IncomingCallActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                Intent.FLAG_ACTIVITY_CLEAR_TOP or
                Intent.FLAG_ACTIVITY_SINGLE_TOP

            action = "com.obrira.airemindercall.REMINDER_CALL_$reminderId.$attempt"
            putExtra("reminder_id", reminderId)
            putExtra("reminder_text", reminderText)
            putExtra("attempt", attempt)
        }

        // Request code is 30000 + reminderId*100 + attempt, e.g. 30702 for reminder 7 attempt 2.
        // The action names the reminder and attempt, so no other reminder's PendingIntent matches
        // this one and each attempt keeps its own extras.
        val fullScreenPendingIntent = PendingIntent.getActivity(
            context,
            reminderId * 100 + 30000 + attempt,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Maximum priority, the alarm category and a full-screen intent with the high-priority
        // flag let the call screen open over the lock screen; ongoing plus no auto-cancel keeps
        // the notification until cancel() removes it.
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.sym_call_incoming)
            .setContentTitle("Incoming Reminder Call")
            .setContentText(reminderText)
            .setStyle(
                NotificationCompat.BigTextStyle()
                    .bigText("Reminder: $reminderText\nAttempt: $attempt")
            )
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOngoing(true)
            .setAutoCancel(false)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setContentIntent(fullScreenPendingIntent)
            .setFullScreenIntent(fullScreenPendingIntent, true)
            .build()

        // FLAG_INSISTENT makes the sound repeat until the notification is cancelled or the user
        // opens the shade.
        notification.flags = notification.flags or Notification.FLAG_INSISTENT

        // Id is 20000 + reminderId*100 + attempt, e.g. 20702. cancel() must compute the same
        // tag and value.
        NotificationManagerCompat.from(context).notify(
            NOTIFICATION_TAG,
            20000 + reminderId * 100 + attempt,
            notification
        )
    }

    /**
     * Example: reminder 7, attempt 2 clears tagged id 20702 and then untagged id 20009.
     */
    fun cancel(context: Context, reminderId: Int, attempt: Int) {
        NotificationManagerCompat.from(context).cancel(
            NOTIFICATION_TAG,
            20000 + reminderId * 100 + attempt
        )

        // Also clears an untagged id built as 20000 + reminderId + attempt.
        NotificationManagerCompat.from(context).cancel(
            20000 + reminderId + attempt
        )
    }

    private fun createChannel(context: Context) {
        val manager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Old channels remove করে
        manager.deleteNotificationChannel("incoming_reminder_call_channel")
        manager.deleteNotificationChannel("incoming_reminder_call_channel_v2")
        manager.deleteNotificationChannel("incoming_reminder_call_channel_v3")

        val soundUri =
            RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)

        // Ringtone usage makes the channel sound play as a ringtone rather than as a short
        // notification sound.
        val audioAttributes = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()

        val channel = NotificationChannel(
            CHANNEL_ID,
            CHANNEL_NAME,
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Shows full-screen incoming reminder calls"
            setLockscreenVisibility(Notification.VISIBILITY_PUBLIC)
            enableVibration(true)
            setSound(soundUri, audioAttributes)
        }

        manager.createNotificationChannel(channel)
    }
}
