/*
 * Fetches the reminders for the stored WhatsApp number and schedules a silent-scheduled call alarm
 * for each one that wants a ringtone, is still pending and is due more than three seconds from
 * now. Every fetched reminder is counted once, as either scheduled or skipped, so the returned
 * fetched count equals scheduled plus skipped.
 */
package com.obrira.airemindercall

import android.content.Context
import java.util.Locale

object ReminderSyncHelper {

    fun sync(context: Context): ReminderSyncResult {
        val number = Prefs.getWhatsappNumber(context)

        // With no number stored, nothing is fetched and all three counts come back as zero.
        if (number.isBlank()) {
            return ReminderSyncResult(
                fetchedCount = 0,
                scheduledCount = 0,
                skippedCount = 0
            )
        }

        val reminders = ReminderApiClient.fetchReminders(number)
        val now = System.currentTimeMillis()
        var scheduled = 0
        var skipped = 0

        for (reminder in reminders) {
            // Lowercasing makes the type and status checks case-insensitive, so "Both" or
            // "PENDING" still match.
            val alertType = reminder.alertType.lowercase(Locale.US)
            val status = reminder.status.lowercase(Locale.US)

            // The three-second margin drops reminders that are due too soon, for example with now
            // at 1,000,000 ms a reminder at 1,003,000 is skipped and one at 1,003,001 is kept.
            val shouldSchedule =
                (alertType == "ringtone" || alertType == "both") &&
                    status == "pending" &&
                    reminder.remindAtMillis > now + 3000

            if (!shouldSchedule) {
                skipped++
                continue
            }

            // A blank title falls back to the details text for the call label.
            val title = if (reminder.title.isNotBlank()) {
                reminder.title
            } else {
                reminder.details
            }

            val ok = ReminderScheduler.scheduleReminderCallSilent(
                context.applicationContext,
                reminder.id,
                title,
                reminder.remindAtMillis,
                1
            )

            // A reminder the scheduler refuses counts as skipped rather than being lost from the
            // totals.
            if (ok) {
                scheduled++
            } else {
                skipped++
            }
        }

        return ReminderSyncResult(
            fetchedCount = reminders.size,
            scheduledCount = scheduled,
            skippedCount = skipped
        )
    }
}
