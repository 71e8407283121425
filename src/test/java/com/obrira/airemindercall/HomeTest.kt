/*
 * Drives the home screen and every sync path against the test server, checking that logged calls
 * feed the stat counters and that the sync button, a return to home, periodic work, the worker and
 * the fast-sync service each turn the server's pending reminders into alarms. Each test calls
 * register() first, then runs one entry point and polls with waitUntil. Alarms are compared
 * through alarmKeys(), whose entries read as reminder id and attempt joined by a slash. Closing
 * the server partway through a test makes every later sync in that test fail.
 */
package com.obrira.airemindercall

import android.content.Intent
import android.provider.Settings
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowToast
import java.time.Duration

class HomeTest : AppTestBase() {
    /**
     * Reads a view's text as a plain String, so lists of screen values compare directly with
     * assertEquals.
     */
    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun homeShowsStatsAndOpensScreens() {
        register()
        // Three calls are logged, each with a different outcome. The expected counts are 3 total,
        // 1 received and 1 missed, so "declined" adds only to the total.
        CallHistoryStore.logIncoming(app, 1, "A", 1)
        CallHistoryStore.updateOutcome(app, 1, 1, "received")
        CallHistoryStore.logIncoming(app, 2, "B", 1)
        CallHistoryStore.updateOutcome(app, 2, 1, "missed")
        CallHistoryStore.logIncoming(app, 3, "C", 1)
        CallHistoryStore.updateOutcome(app, 3, 1, "declined")
        val main = launch(MainActivity::class.java)
        assertEquals(listOf("3", "1", "1"), listOf(R.id.statTotal, R.id.statReceived, R.id.statMissed).map { main.text(it) })
        assertEquals("Firebase Push active • Auto Sync backup active", main.text(R.id.statusTextMain))
        // Registration also sends the push token. The stub's tokens all begin with this prefix, so
        // the test waits for any token to reach the server rather than for a fixed value.
        waitUntil { server.tokens().contains("token-") }

        val opened = listOf(R.id.settingsButton, R.id.addReminderButton, R.id.historyButton).map {
            main.findViewById<android.view.View>(it).performClick()
            // Each click is read back before the next one, so the list pairs each button with the
            // screen it opened, in order.
            nextStarted()!!.component!!.className
        }
        assertEquals(listOf(SettingsActivity::class, AddReminderActivity::class, CallHistoryActivity::class).map { it.java.name }, opened)
    }

    @Test
    fun syncButtonSchedulesPendingRingingRemindersAhead() {
        register()
        // Without exact-alarm permission, the sync button should send the user to the system
        // screen that grants it instead of syncing.
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        val main = launch(MainActivity::class.java)
        main.findViewById<Button>(R.id.syncReminderButton).performClick()
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, nextStarted()!!.action)

        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        main.findViewById<Button>(R.id.syncReminderButton).performClick()
        waitUntil { main.text(R.id.statusTextMain).startsWith("Synced") }
        // The count of 2 matches the two ringing reminders that survive the filtering noted below.
        assertEquals("Synced 2 reminder(s) • Push active", main.text(R.id.statusTextMain))
        assertEquals("Synced 2 reminder(s)", ShadowToast.getTextOfLatestToast())
        // 1 is ringing, 2 rings with "both" and has only details; 3 is text only, 4 is past.
        assertEquals(setOf("1/1", "2/1"), alarmKeys())
        // Indexes alarms by the reminder_id extra, so each reminder's alarm can be checked on its
        // own. If two alarms shared an id, associateBy would keep the later one.
        val byId = alarms.associateBy { alarmIntent(it).getIntExtra("reminder_id", 0) }
        assertEquals("Pay the electricity bill", alarmIntent(byId.getValue(2)).getStringExtra("reminder_text"))
        // Reminder 1's alarm keeps an exact trigger instant, so a sync that shifted or rounded the
        // time fails here.
        assertEquals(1924992000000, byId.getValue(1).triggerAtMs)

        // With the server closed, the next sync must replace the status line with a failure
        // message.
        server.close()
        main.findViewById<Button>(R.id.syncReminderButton).performClick()
        waitUntil { main.text(R.id.statusTextMain).startsWith("Sync failed") }
    }

    @Test
    fun syncSkipsAnsweredAndSoonReminders() {
        register()
        // Marking reminder 1 answered and adding a ringtone reminder only 2 seconds ahead should
        // make both count as skipped.
        ReminderApiClient.updateReminderStatus(1, "answered")
        ReminderApiClient.createReminder(PHONE, "Soon", System.currentTimeMillis() + 2_000, "ringtone")
        val result = ReminderSyncHelper.sync(app)
        // Five reminders are fetched: the four from before plus the new one. One is scheduled and
        // four are skipped (answered 1, the soon one, text-only 3 and past 4), which leaves only 2
        // as an alarm.
        assertEquals(ReminderSyncResult(5, 1, 4), result)
        assertEquals(setOf("2/1"), alarmKeys())
    }

    @Test
    fun returningToHomeSyncsInBackground() {
        register()
        // Launching home alone, with no click, should sync in the background and set both ringing
        // alarms.
        launch(MainActivity::class.java)
        waitUntil { alarmKeys() == setOf("1/1", "2/1") }
    }

    @Test
    fun autoSyncIsUniquePeriodicWorkThatSyncs() {
        register()
        // Two calls must still leave a single unique work entry, which the size of the WorkInfo
        // list below confirms.
        AutoSyncManager.startAutoSync(app)
        AutoSyncManager.startAutoSync(app)
        val infos = WorkManager.getInstance(app).getWorkInfosForUniqueWork(AutoSyncManager.WORK_NAME).get()
        assertEquals(1, infos.size)
        waitUntil { alarmKeys() == setOf("1/1", "2/1") }
    }

    @Test
    fun syncWorkerGivesCountsAndRetriesOnFailure() {
        register()
        val workManager = WorkManager.getInstance(app)
        val ok = OneTimeWorkRequest.Builder(ReminderSyncWorker::class.java).build()
        workManager.enqueue(ok)
        waitUntil { workManager.getWorkInfoById(ok.id).get().state == WorkInfo.State.SUCCEEDED }
        val output = workManager.getWorkInfoById(ok.id).get().outputData
        // The worker reports 4 fetched, 2 scheduled and 2 skipped, the same split the button sync
        // gives.
        assertEquals(listOf(4, 2, 2), listOf("fetched", "scheduled", "skipped").map { output.getInt(it, -1) })

        server.close()
        val failing = OneTimeWorkRequest.Builder(ReminderSyncWorker::class.java).build()
        workManager.enqueue(failing)
        // Retry puts the work back in the queue after one run; failure would end it as FAILED.
        waitUntil {
            val info = workManager.getWorkInfoById(failing.id).get()
            info.runAttemptCount == 1 && info.state == WorkInfo.State.ENQUEUED
        }
    }

    @Test
    fun fastSyncServiceRunsInForegroundAndSyncsEveryMinuteUntilStopped() {
        register()
        val settings = launch(SettingsActivity::class.java)
        settings.findViewById<Button>(R.id.startFastSyncButton).performClick()
        // The start click only asks the system to start FastSyncService. The test then builds the
        // service itself from that intent and delivers the first command.
        val start = shadowOf(app).nextStartedService
        assertEquals(FastSyncService::class.java.name, start.component!!.className)

        val controller = Robolectric.buildService(FastSyncService::class.java, start).create().startCommand(0, 1)
        // A foreground notification shows that the first command put the service into the
        // foreground.
        assertTrue(shadowOf(controller.get()).lastForegroundNotification != null)
        waitUntil { alarmKeys() == setOf("1/1", "2/1") }

        // A reminder one hour ahead, added after the first sync, can only get an alarm from a
        // later run. Advancing the main looper by one minute triggers that run.
        val id = ReminderApiClient.createReminder(PHONE, "Next", System.currentTimeMillis() + 3_600_000, "ringtone")
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMinutes(1))
        waitUntil { "$id/1" in alarmKeys() }

        settings.findViewById<Button>(R.id.stopFastSyncButton).performClick()
        assertEquals(FastSyncService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        // After stop and destroy, a new reminder two hours ahead must stay unscheduled through two
        // more looper minutes plus a short real wait for any late background work.
        controller.destroy()
        val later = ReminderApiClient.createReminder(PHONE, "Later", System.currentTimeMillis() + 7_200_000, "ringtone")
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMinutes(2))
        Thread.sleep(500)
        assertTrue("$later/1" !in alarmKeys())
    }
}
