package com.obrira.airemindercall

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Receives the alarms ReminderScheduler sets and posts the incoming-call notification, whose
 * full-screen intent opens IncomingCallActivity.
 */
class AlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        ReminderCallNotification.show(
            context,
            intent.getIntExtra("reminder_id", 1001),
            intent.getStringExtra("reminder_text") ?: "Reminder",
            intent.getIntExtra("attempt", 1)
        )
    }
}
