/*
 * Checks the settings screen. It shows what Prefs holds, saves edited values with clamping and
 * parsing, falls back on bad input, schedules a test call or asks for exact-alarm permission, and
 * speaks a sample voice. Each test launches SettingsActivity, changes views, clicks a button and
 * then reads Prefs, the alarms or the speech shadow.
 */
package com.obrira.airemindercall

import android.provider.Settings
import android.speech.tts.TextToSpeech
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioGroup
import com.google.android.material.materialswitch.MaterialSwitch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowTextToSpeech

class SettingsTest : AppTestBase() {
    private fun SettingsActivity.input(id: Int) = findViewById<EditText>(id)

    @Test
    fun showsAndSavesSettings() {
        Prefs.setUserName(app, "Rahim")
        Prefs.setSnoozeMinutes(app, 15)
        Prefs.setTtsEnabled(app, false)
        val settings = launch(SettingsActivity::class.java)
        assertEquals("Rahim", settings.input(R.id.nameInput).text.toString())
        assertEquals(R.id.snooze15, settings.findViewById<RadioGroup>(R.id.snoozeGroup).checkedRadioButtonId)
        assertEquals(false, settings.findViewById<MaterialSwitch>(R.id.ttsSwitch).isChecked)
        // Untouched ring seconds and retry gaps show their defaults: 30 seconds and this list of
        // gaps in minutes.
        assertEquals("30", settings.input(R.id.ringSecondsInput).text.toString())
        assertEquals("0.5,15,0.5,30,0.5", settings.input(R.id.retryGapsInput).text.toString())

        settings.input(R.id.nameInput).setText(" Karim ")
        settings.findViewById<MaterialSwitch>(R.id.ttsSwitch).isChecked = true
        settings.findViewById<MaterialSwitch>(R.id.banglaSwitch).isChecked = false
        settings.findViewById<RadioGroup>(R.id.snoozeGroup).check(R.id.snooze10)
        // 500 seconds is above the upper bound, so the save stores 120.
        settings.input(R.id.ringSecondsInput).setText("500")
        // The unparsable "x" and the negative "-2" are dropped, leaving 1.0 and 0.5. These are
        // stored as "1,0.5" and read back as 60,000 ms and 30,000 ms.
        settings.input(R.id.retryGapsInput).setText("1.0, x, -2, 0.5")
        settings.findViewById<Button>(R.id.saveSettingsButton).performClick()
        assertTrue(settings.isFinishing)
        assertEquals("Karim", Prefs.getUserName(app))
        assertEquals(true, Prefs.isTtsEnabled(app))
        assertEquals(false, Prefs.isBangla(app))
        assertEquals(10, Prefs.getSnoozeMinutes(app))
        assertEquals(120, Prefs.getRingSeconds(app))
        assertEquals("1,0.5", Prefs.getRetryGapsCsv(app))
        assertEquals(listOf(60_000L, 30_000L), Prefs.getRetryGapsMillis(app))
        // Two gaps give three attempts: the first call plus one per gap.
        assertEquals(3, Prefs.getMaxAttempts(app))
    }

    @Test
    fun badRingSecondsAndGapsFallBack() {
        val settings = launch(SettingsActivity::class.java)
        settings.input(R.id.ringSecondsInput).setText("soon")
        // Zero and "never" are both dropped, which leaves no gaps, so the default list is kept.
        settings.input(R.id.retryGapsInput).setText("0, never")
        settings.findViewById<Button>(R.id.saveSettingsButton).performClick()
        assertEquals(30, Prefs.getRingSeconds(app))
        assertEquals("0.5,15,0.5,30,0.5", Prefs.getRetryGapsCsv(app))
        // Setting 1 second reads back as 5, the lower bound for ring seconds.
        Prefs.setRingSeconds(app, 1)
        assertEquals(5, Prefs.getRingSeconds(app))
    }

    @Test
    fun testCallRingsInTenSecondsOrAsksForExactAlarms() {
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        val settings = launch(SettingsActivity::class.java)
        settings.findViewById<Button>(R.id.testCallButton).performClick()
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, nextStarted()!!.action)
        // No alarm is set while the permission is missing.
        assertTrue(alarms.isEmpty())

        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        settings.findViewById<Button>(R.id.testCallButton).performClick()
        // The test call uses reminder id 1001 on attempt 1 and fires about ten seconds after the
        // click.
        assertEquals(setOf("1001/1"), alarmKeys())
        assertTrue(alarms.single().triggerAtMs - System.currentTimeMillis() in 9_000..10_000)
    }

    @Test
    fun testVoiceSpeaksGreetingAndSample() {
        // TTS is off in Prefs, yet the test button still speaks, so the button does not follow
        // that setting.
        Prefs.setTtsEnabled(app, false)
        val settings = launch(SettingsActivity::class.java)
        settings.input(R.id.nameInput).setText("Karim")
        settings.findViewById<Button>(R.id.testVoiceButton).performClick()
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // Init success is reported by hand; after that the screen speaks three utterances,
        // starting with the typed name.
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        assertTrue(tts.spokenTextList.first().startsWith("Karim"))
        assertEquals(3, tts.spokenTextList.size)

        settings.findViewById<ImageView>(R.id.backButton).performClick()
        assertTrue(settings.isFinishing)
    }
}
