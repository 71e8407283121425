/*
 * Schedules and cancels exact alarms for each attempt of a reminder call. Each attempt gets its
 * own broadcast PendingIntent to AlarmReceiver, identified by an action that names the reminder
 * and attempt and by request code reminderId*100+attempt. The alarm is set with setAlarmClock,
 * paired with a second PendingIntent that opens IncomingCallActivity. Cancelling also clears an
 * alarm stored under the legacy code reminderId+attempt. cancelAllAttempts loops over every
 * attempt allowed by Prefs and clears both the alarm and the notification for each.
 */
package com.obrira.airemindercall

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.widget.Toast

object ReminderScheduler {

    fun canScheduleExactAlarm(context: Context): Boolean {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

        // Below Android 12 exact alarms need no user grant, so this reports true.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            alarmManager.canScheduleExactAlarms()
        } else {
            true
        }
    }

    fun openExactAlarmSettings(context: Context) {
        // On versions below Android 12 this does nothing, because there is no grant to request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val intent = Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM).apply {
                data = Uri.parse("package:${context.packageName}")
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        }
    }

    /**
     * The interactive variant: when exact alarms are not allowed it shows a toast, opens the
     * system settings and returns false. Nothing reschedules the reminder after the user grants
     * the permission, so the caller has to try again.
     */
    fun scheduleReminderCall(
        context: Context,
        reminderId: Int,
        reminderText: String,
        triggerAtMillis: Long,
        attempt: Int = 1
    ): Boolean {
        if (!canScheduleExactAlarm(context)) {
            Toast.makeText(
                context,
                "Please allow Alarms & reminders permission",
                Toast.LENGTH_LONG
            ).show()

            openExactAlarmSettings(context)
            return false
        }

        return scheduleReminderCallSilent(
            context,
            reminderId,
            reminderText,
            triggerAtMillis,
            attempt
        )
    }

    fun scheduleReminderCallSilent(
        context: Context,
        reminderId: Int,
        reminderText: String,
        triggerAtMillis: Long,
        attempt: Int = 1
    ): Boolean {
        if (!canScheduleExactAlarm(context)) {
            return false
        }

        val appContext = context.applicationContext

        val alarmManager = appContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager

        // Removes any alarm already set for this reminder and attempt, under both the current and
        // the legacy request code, so rescheduling replaces the alarm instead of adding a second
        // one.
        cancelReminderCall(appContext, reminderId, attempt)

        // সময় পার হয়ে গেলে 5 সেকেন্ড পরে trigger করো
        val safeTriggerAt = if (triggerAtMillis <= System.currentTimeMillis()) {
            // Example: a trigger time already in the past, or equal to now, fires 5000 ms from
            // now.
            System.currentTimeMillis() + 5000L
        } else {
            triggerAtMillis
        }

        val alarmIntent = Intent(appContext, AlarmReceiver::class.java).apply {
            // The action includes the reminder and attempt, so the intents differ under
            // Intent.filterEquals; cancelByRequestCode rebuilds this same action to find the alarm
            // again.
            action = "com.obrira.airemindercall.REMINDER_ALARM_$reminderId.$attempt"
            putExtra("reminder_id", reminderId)
            putExtra("reminder_text", reminderText)
            putExtra("attempt", attempt)
        }

        // Request code example: reminder 7, attempt 2 gives 702.
        val alarmPendingIntent = PendingIntent.getBroadcast(
            appContext,
            requestCode(reminderId, attempt),
            alarmIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val showIntent = Intent(appContext, IncomingCallActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                Intent.FLAG_ACTIVITY_CLEAR_TOP or
                Intent.FLAG_ACTIVITY_SINGLE_TOP
            // As in ReminderCallNotification, the action keeps other reminders' call-screen
            // PendingIntents from matching this one.
            action = "com.obrira.airemindercall.REMINDER_CALL_$reminderId.$attempt"
            putExtra("reminder_id", reminderId)
            putExtra("reminder_text", reminderText)
            putExtra("attempt", attempt)
        }

        // Offset by 50000 (50702 for reminder 7, attempt 2) so it stays apart from the broadcast
        // code; the system uses it when the user taps the upcoming-alarm entry.
        val showPendingIntent = PendingIntent.getActivity(
            appContext,
            requestCode(reminderId, attempt) + 50000,
            showIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // An alarm-clock alarm fires at the exact time even in Doze mode and shows the
        // upcoming-alarm indicator.
        alarmManager.setAlarmClock(
            AlarmManager.AlarmClockInfo(safeTriggerAt, showPendingIntent),
            alarmPendingIntent
        )

        return true
    }

    fun cancelReminderCall(
        context: Context,
        reminderId: Int,
        attempt: Int = 1
    ) {
        val appContext = context.applicationContext
        val alarmManager = appContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager

        // Example: reminder 7, attempt 2 is looked up under 702 and then under legacy code 9.
        cancelByRequestCode(alarmManager, appContext, requestCode(reminderId, attempt), reminderId, attempt)
        cancelByRequestCode(alarmManager, appContext, legacyRequestCode(reminderId, attempt), reminderId, attempt)
    }

    private fun cancelByRequestCode(
        alarmManager: AlarmManager,
        context: Context,
        requestCode: Int,
        reminderId: Int,
        attempt: Int
    ) {
        // Extras are not part of PendingIntent matching, so only the component, the action and the
        // request code have to agree with the intent that was scheduled.
        val intent = Intent(context, AlarmReceiver::class.java).apply {
            action = "com.obrira.airemindercall.REMINDER_ALARM_$reminderId.$attempt"
        }

        // FLAG_NO_CREATE returns null instead of creating a new PendingIntent, so when no alarm is
        // stored under this code nothing is cancelled or created.
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            requestCode,
            intent,
            PendingIntent.FLAG_IMMUTABLE or
                PendingIntent.FLAG_NO_CREATE
        )

        pendingIntent?.let {
            alarmManager.cancel(it)
            // Cancelling the PendingIntent too means a later FLAG_NO_CREATE lookup returns null
            // instead of a stale object.
            it.cancel()
        }
    }

    /**
     * If max attempts is below 1 the range is empty and nothing is cleared; attempts above the
     * current setting are not touched.
     */
    fun cancelAllAttempts(context: Context, reminderId: Int) {
        // Every attempt the retry settings allow is cleared.
        for (attempt in 1..Prefs.getMaxAttempts(context)) {
            cancelReminderCall(context, reminderId, attempt)
            ReminderCallNotification.cancel(context, reminderId, attempt)
        }
    }

    /**
     * Codes can coincide (reminder 5, attempt 2 and reminder 6, attempt 1 both give 7), but the
     * action still tells them apart when matching.
     */
    private fun legacyRequestCode(reminderId: Int, attempt: Int): Int {
        return reminderId + attempt
    }

    /**
     * Example: reminder 12, attempt 3 gives 1203.
     */
    private fun requestCode(reminderId: Int, attempt: Int): Int {
        return reminderId * 100 + attempt
    }
}
