/*
 * Feeds push messages and new tokens straight into ReminderFirebaseService. It checks that a
 * schedule action sets a first-attempt alarm, that any action also triggers a sync, that a cancel
 * clears every attempt of a reminder, and that tokens reach the server only after registration.
 */
package com.obrira.airemindercall

import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class PushTest : AppTestBase() {
    /**
     * The service is created on first use, once per test, so in the token test it exists before
     * register() runs.
     */
    private val service by lazy { Robolectric.buildService(ReminderFirebaseService::class.java).create().get() }

    @Test
    fun scheduleThenCancelReminderFromPush() {
        register()
        // A call left from earlier retries, above the fourth attempt.
        ReminderScheduler.scheduleReminderCallSilent(app, 42, "Old", System.currentTimeMillis() + 60_000, 6)
        // A remind time one minute in the past should still ring soon: the alarm below is expected
        // 1 to 5 seconds ahead.
        val past = System.currentTimeMillis() - 60_000
        service.onMessageReceived(RemoteMessage(mapOf(
            "action" to "schedule_reminder", "reminder_id" to "42", "reminder_text" to "Pay rent",
            "remind_at" to past.toString(), "alert_type" to "both")))
        val alarm = alarms.single { alarmIntent(it).getIntExtra("reminder_id", 0) == 42 }
        // Scheduling replaces the earlier attempt-6 call with a fresh first attempt. single()
        // would throw if both alarms for 42 were left.
        assertEquals(1, alarmIntent(alarm).getIntExtra("attempt", 0))
        assertEquals("Pay rent", alarmIntent(alarm).getStringExtra("reminder_text"))
        assertTrue(alarm.triggerAtMs - System.currentTimeMillis() in 1_000..5_000)
        // Any action then syncs: the server's two pending ringing reminders are set.
        waitUntil { alarmKeys().containsAll(setOf("1/1", "2/1")) }

        service.onMessageReceived(RemoteMessage(mapOf("action" to "cancel_reminder", "reminder_id" to "42")))
        // Cancel must remove the alarm for every attempt number of reminder 42, hence the prefix
        // match.
        assertTrue(alarmKeys().none { it.startsWith("42/") })
    }

    @Test
    fun newTokenIsSentForRegisteredUserOnly() {
        // This token arrives before registration, and the final check shows it never reached the
        // server.
        service.onNewToken("unregistered-token")
        register()
        service.onNewToken("fresh-token")
        waitUntil { server.tokens().contains("fresh-token") }
        assertTrue(!server.tokens().contains("unregistered-token"))
    }
}
