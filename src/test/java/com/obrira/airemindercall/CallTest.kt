/*
 * Robolectric tests of the incoming reminder call. ring sets reminder 1's alarm and fires it, then
 * takes the full-screen intent from the posted notification and opens IncomingCallActivity with
 * that intent. Each test then taps accept, decline or snooze, or lets 30 seconds pass unanswered.
 * It checks the screen's text, the vibrator, the logged outcomes and the remaining alarms, and it
 * polls for the status that the test server stores for reminder 1, which arrives from a background
 * thread.
 */
package com.obrira.airemindercall

import android.app.AlarmManager
import android.app.KeyguardManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.os.Looper
import android.os.Vibrator
import android.speech.tts.TextToSpeech
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import java.time.Duration

class CallTest : AppTestBase() {
    /**
     * A getter, so each use reads the notification manager's current state.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    /** Sets reminder 1's call, fires the alarm and opens the screen its notification's full-screen intent names. */
    private fun ring(attempt: Int = 1): IncomingCallActivity {
        register()
        // Set a minute ahead so it is a real future alarm; fireAlarm delivers it at once anyway.
        ReminderScheduler.scheduleReminderCallSilent(app, 1, "Take your medicine", System.currentTimeMillis() + 60_000, attempt)
        val alarmManager = shadowOf(app.getSystemService(AlarmManager::class.java))
        alarmManager.fireAlarm(alarms.single())
        shadowOf(Looper.getMainLooper()).idle()
        // single fails unless exactly one posted notification carries a full-screen intent.
        val notification = notifications.allNotifications.single { it.fullScreenIntent != null }
        // The phone is locked, as when a reminder calls (Robolectric's unlocked keyguard refuses a null callback).
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
        return launch(IncomingCallActivity::class.java, shadowOf(notification.fullScreenIntent).savedIntent)
    }

    private fun IncomingCallActivity.tap(id: Int) {
        findViewById<View>(id).performClick()
        // Advances half a second of main-looper time so work the tap delays also runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
    }

    private fun IncomingCallActivity.status() = findViewById<TextView>(R.id.statusText).text.toString()

    /**
     * Log entries as id/attempt/outcome, for example 1/1/received.
     */
    private fun outcomes() = CallHistoryStore.getAll(app).map { "${it.reminderId}/${it.attempt}/${it.outcome}" }

    @Test
    fun alarmRingsCallScreenWithReminder() {
        val call = ring()
        assertEquals("Take your medicine", call.findViewById<TextView>(R.id.reminderTitle).text.toString())
        assertEquals("Attempt 1", call.findViewById<TextView>(R.id.attemptChip).text.toString())
        // The call time is two-digit hour and minute followed by a marker, for example 09:30 AM.
        assertTrue(call.findViewById<TextView>(R.id.callTimeText).text.matches(Regex("\\d\\d:\\d\\d .+")))
        assertTrue(shadowOf(app.getSystemService(Vibrator::class.java)).isVibrating)
        assertEquals(listOf("1/1/incoming"), outcomes())
        // The call screen replaces the attempt's notification.
        assertTrue(notifications.allNotifications.isEmpty())
    }

    @Test
    fun remindersSharingNumbersKeepTheirOwnNotifications() {
        fun PendingIntent.reminder() = shadowOf(this).savedIntent.getIntExtra("reminder_id", 0)
        // Reminder 201's call and reminder 1's alarm display once shared a request code, and 101's cancel hit 1's call.
        ReminderCallNotification.show(app, 201, "Pay rent", 1)
        ReminderCallNotification.show(app, 1, "Take your medicine", 2)
        ReminderScheduler.scheduleReminderCallSilent(app, 1, "Take your medicine", System.currentTimeMillis() + 60_000)
        // Cancelling reminder 101's attempt 1 must leave the calls of reminders 1 and 201 in
        // place.
        ReminderCallNotification.cancel(app, 101, 1)
        // Misses of 11/3 and 12/2 once shared a request code and a notification id.
        MissedCallNotification.show(app, 11, "Call mother", 3)
        MissedCallNotification.show(app, 12, "Buy rice", 2)
        // Call notifications carry a full-screen intent and missed ones do not, which splits the
        // list in two.
        val (calls, misses) = notifications.allNotifications.partition { it.fullScreenIntent != null }
        assertEquals(setOf(201, 1), calls.map { it.fullScreenIntent.reminder() }.toSet())
        assertEquals(setOf(11, 12), misses.map { it.contentIntent.reminder() }.toSet())
    }

    @Test
    fun acceptShowsReceivedSpeaksAndReportsAnswered() {
        val call = ring()
        call.tap(R.id.acceptButton)
        assertEquals("Reminder received", call.status())
        assertEquals(View.VISIBLE, call.findViewById<View>(R.id.centerEndCallButton).visibility)
        assertEquals(View.GONE, call.findViewById<View>(R.id.incomingButtonsRow).visibility)
        assertTrue(!shadowOf(app.getSystemService(Vibrator::class.java)).isVibrating)
        assertEquals(listOf("1/1/received"), outcomes())
        // Answering cancels every pending alarm for the reminder.
        assertTrue(alarms.isEmpty())

        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        assertTrue(tts.spokenTextList.first().startsWith("Rahim"))
        assertTrue(tts.spokenTextList.contains("Take your medicine"))
        waitUntil { server.reminder(1).getString("status") == "answered" }

        call.tap(R.id.centerEndCallButton)
        assertTrue(call.isFinishing)
    }

    @Test
    fun declineReportsDeclinedAndStopsCalls() {
        val call = ring(2)
        // A later attempt is set as well, so the empty alarm list shows that decline also cancels
        // pending retries.
        ReminderScheduler.scheduleReminderCallSilent(app, 1, "Take your medicine", System.currentTimeMillis() + 600_000, 3)
        call.tap(R.id.declineButton)
        assertEquals(listOf("1/2/declined"), outcomes())
        assertTrue(alarms.isEmpty())
        waitUntil { server.reminder(1).getString("status") == "declined" }
        // One more second lets the screen's delayed close run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(call.isFinishing)
    }

    @Test
    fun snoozeCallsAgainAfterSnoozeMinutesAsFirstAttempt() {
        Prefs.setSnoozeMinutes(app, 10)
        val call = ring(3)
        call.tap(R.id.snoozeButton)
        val alarm = alarms.single()
        // Snooze starts over at attempt 1 instead of going on from attempt 3.
        assertEquals(1, alarmIntent(alarm).getIntExtra("attempt", 0))
        // Ten minutes is 600 000 ms; the range allows for time that passed during the test.
        assertTrue(alarm.triggerAtMs - System.currentTimeMillis() in 599_000..600_000)
        assertEquals(listOf("1/3/snoozed"), outcomes())
        waitUntil { server.reminder(1).getString("status") == "snoozed" }
    }

    @Test
    fun unansweredCallIsMissedAndRetriedAfterItsGap() {
        Prefs.setRetryGapsCsv(app, "2,5")
        val call = ring(2)
        // Thirty seconds without an answer counts as a miss.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        assertEquals(listOf("1/2/missed"), outcomes())
        assertTrue(notifications.getNotification("missed_call", 5102) != null)
        // Attempt 2 waits the second gap.
        val retry = alarms.single()
        assertEquals(3, alarmIntent(retry).getIntExtra("attempt", 0))
        // 300 000 ms is 5 minutes, the second value in 2,5.
        assertTrue(retry.triggerAtMs - System.currentTimeMillis() in 299_000..300_000)
        assertEquals("পরের কল নির্ধারিত (চেষ্টা 3)", call.status())
        waitUntil { server.reminder(1).optJSONArray("outcomes") != null }
        // While retries remain, only the outcome is reported, so the status stays pending.
        assertEquals("pending", server.reminder(1).getString("status"))
    }

    @Test
    fun lastMissedAttemptCancelsEveryAttempt() {
        Prefs.setRetryGapsCsv(app, "1,1,1,1,1,1")
        // Attempt 7 comes after the six gaps, so the test makes it the last attempt.
        val call = ring(7)
        // Attempts 1 to 6 are set again so the empty alarm list below shows that all of them were
        // cancelled.
        for (attempt in 1..6) ReminderScheduler.scheduleReminderCallSilent(app, 1, "x", System.currentTimeMillis() + 60_000, attempt)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        assertEquals("সব কল শেষ", call.status())
        assertTrue(alarms.isEmpty())
        waitUntil { server.reminder(1).getString("status") == "missed" }
    }
}
