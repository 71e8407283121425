/*
 * Robolectric tests for adding a reminder and for the call history screen, run against the local
 * test server that AppTestBase starts for each test. They drive the real date and time dialogs and
 * the buttons. They wait for the worker thread's result by idling the main looper. Then they check
 * the server's stored data, the alarms that were set, the toasts and the rows shown.
 */
package com.obrira.airemindercall

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.util.Calendar

class AddReminderAndHistoryTest : AppTestBase() {
    private fun addScreen(text: String): AddReminderActivity {
        // Registers first because save reads the stored number.
        register()
        val screen = launch(AddReminderActivity::class.java)
        screen.findViewById<EditText>(R.id.reminderTextInput).setText(text)
        return screen
    }

    private fun AddReminderActivity.save() = findViewById<Button>(R.id.saveReminderButton).performClick()

    @Test
    fun savedReminderIsOnServerAndItsCallIsSet() {
        val screen = addScreen("Buy medicine")
        // Tomorrow keeps the picked 09:30 in the future whatever the clock reads when the test
        // runs.
        val tomorrow = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, 1) }
        screen.findViewById<Button>(R.id.pickDateButton).performClick()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply {
            updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH))
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        // Runs whatever the dialog click queued on the main looper before the time dialog opens.
        shadowOf(Looper.getMainLooper()).idle()
        screen.findViewById<Button>(R.id.pickTimeButton).performClick()
        (ShadowDialog.getLatestDialog() as TimePickerDialog).apply {
            updateTime(9, 30)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        shadowOf(Looper.getMainLooper()).idle()
        // 09:30 appears because the preview uses two-digit 12-hour hours.
        assertTrue(screen.findViewById<TextView>(R.id.whenPreview).text.contains("09:30"))
        screen.findViewById<RadioGroup>(R.id.alertTypeGroup).check(R.id.alertBoth)
        screen.save()
        // The screen finishes only after the server answers on the worker thread, so this waits
        // for the whole save.
        waitUntil { screen.isFinishing }

        val at = tomorrow.apply { set(Calendar.HOUR_OF_DAY, 9); set(Calendar.MINUTE, 30); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }
        // The new reminder is looked up as id 5, the same id the alarm key below carries.
        val saved = server.reminder(5)
        assertEquals(listOf(PHONE, "Buy medicine", "both", "pending"), listOf("phone", "title", "alert_type", "status").map { saved.getString(it) })
        assertEquals(at.timeInMillis, saved.getLong("remind_at"))
        // 5/1 is the alarm for the new id at its first attempt.
        assertEquals(setOf("5/1"), alarmKeys())
        // The alarm fires at the exact picked minute, with seconds and milliseconds zeroed as the
        // activity does.
        assertEquals(at.timeInMillis, alarms.single().triggerAtMs)
    }

    @Test
    fun emptyTextPastTimeAndServerFailureAreRefused() {
        // A single space trims to empty, so the first check refuses it.
        val empty = addScreen(" ")
        empty.save()
        assertEquals("রিমাইন্ডার লিখুন", ShadowToast.getTextOfLatestToast())
        // The screen starts at the current minute, which is no longer ahead.
        val past = addScreen("Too late")
        past.save()
        assertEquals("ভবিষ্যতের সময় বেছে নিন", ShadowToast.getTextOfLatestToast())
        assertFalse(past.isFinishing)

        // With the server closed, both local checks pass and the request itself fails.
        server.close()
        val failing = addScreen("No server")
        failing.findViewById<Button>(R.id.pickDateButton).performClick()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply {
            // A fixed future date passes the time check, so the failure can come only from the
            // network.
            updateDate(2030, 0, 1)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        shadowOf(Looper.getMainLooper()).idle()
        failing.save()
        // The failure toast is posted from the worker thread, hence the wait.
        waitUntil { ShadowToast.getTextOfLatestToast().startsWith("Save failed") }
        assertFalse(failing.isFinishing)
        assertTrue(failing.findViewById<Button>(R.id.saveReminderButton).isEnabled)
        // A failed save leaves no alarm behind.
        assertTrue(alarms.isEmpty())
    }

    @Test
    fun historyListsCallsNewestFirstAndClears() {
        CallHistoryStore.logIncoming(app, 1, "Old call", 1)
        CallHistoryStore.updateOutcome(app, 1, 1, "missed")
        // The short pause gives the second entry a later timestamp, so the newest-first order is
        // definite.
        Thread.sleep(5)
        CallHistoryStore.logIncoming(app, 1, "New call", 2)
        CallHistoryStore.updateOutcome(app, 1, 2, "received")
        val history = launch(CallHistoryActivity::class.java)
        val rows = history.findViewById<LinearLayout>(R.id.historyContainer)
        fun texts() = (0 until rows.childCount).map { (rows.getChildAt(it) as TextView).text.toString() }
        assertEquals(2, rows.childCount)
        assertTrue(texts()[0].startsWith("New call\nAttempt 2 • ") && texts()[0].endsWith("received"))
        assertTrue(texts()[1].endsWith("missed"))
        // Received and missed rows get different outcome colours.
        assertTrue((rows.getChildAt(0) as TextView).currentTextColor != (rows.getChildAt(1) as TextView).currentTextColor)
        assertEquals(View.GONE, history.findViewById<View>(R.id.emptyText).visibility)

        history.findViewById<Button>(R.id.clearHistoryButton).performClick()
        assertEquals(0, rows.childCount)
        assertEquals(View.VISIBLE, history.findViewById<View>(R.id.emptyText).visibility)

        CallHistoryStore.logIncoming(app, 2, "Fresh", 1)
        // A call logged after the screen opened shows only once refresh rebuilds the list.
        history.findViewById<Button>(R.id.refreshHistoryButton).performClick()
        assertEquals(listOf("Fresh"), texts().map { it.substringBefore("\n") })
    }
}
