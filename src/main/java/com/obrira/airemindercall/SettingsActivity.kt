/*
 * Shows the stored settings and writes them back only when Save is pressed, which also closes the
 * screen. The other buttons schedule a test call ten seconds ahead, start or stop the fast sync
 * foreground service, and speak a sample reminder. Because TtsSpeaker reads the speech settings
 * from Prefs, the voice test writes them there before Save. prefsBeforeVoiceTest keeps the earlier
 * values so that onDestroy can restore them, and Save clears it so the saved values stay.
 */
package com.obrira.airemindercall

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioGroup
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.materialswitch.MaterialSwitch

class SettingsActivity : AppCompatActivity() {

    /**
     * The speaker from the latest voice test, stopped before each new test and at destroy.
     */
    private var voiceTest: TtsSpeaker? = null

    /**
     * TTS and Bangla as stored before the voice test wrote its own, put back at destroy unless saved.
     */
    private var prefsBeforeVoiceTest: Pair<Boolean, Boolean>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(R.layout.activity_settings)

        val nameInput = findViewById<EditText>(R.id.nameInput)
        val ttsSwitch = findViewById<MaterialSwitch>(R.id.ttsSwitch)
        val banglaSwitch = findViewById<MaterialSwitch>(R.id.banglaSwitch)
        val snoozeGroup = findViewById<RadioGroup>(R.id.snoozeGroup)
        val ringSecondsInput = findViewById<EditText>(R.id.ringSecondsInput)
        val retryGapsInput = findViewById<EditText>(R.id.retryGapsInput)

        nameInput.setText(Prefs.getUserName(this))
        ttsSwitch.isChecked = Prefs.isTtsEnabled(this)
        banglaSwitch.isChecked = Prefs.isBangla(this)
        ringSecondsInput.setText(Prefs.getRingSeconds(this).toString())
        retryGapsInput.setText(Prefs.getRetryGapsCsv(this))

        // Any stored value other than 10 or 15 is shown as the 5-minute choice.
        when (Prefs.getSnoozeMinutes(this)) {
            10 -> snoozeGroup.check(R.id.snooze10)
            15 -> snoozeGroup.check(R.id.snooze15)
            else -> snoozeGroup.check(R.id.snooze5)
        }

        findViewById<ImageView>(R.id.backButton).setOnClickListener { finish() }

        findViewById<Button>(R.id.saveSettingsButton).setOnClickListener {
            // Clearing the snapshot first keeps onDestroy from overwriting the values saved below.
            prefsBeforeVoiceTest = null
            Prefs.setUserName(this, nameInput.text.toString())
            Prefs.setTtsEnabled(this, ttsSwitch.isChecked)
            Prefs.setBangla(this, banglaSwitch.isChecked)

            val snooze = when (snoozeGroup.checkedRadioButtonId) {
                R.id.snooze10 -> 10
                R.id.snooze15 -> 15
                else -> 5
            }

            Prefs.setSnoozeMinutes(this, snooze)
            // Text that is not a whole number is saved as 30, for example "" or "abc" gives 30 and
            // " 45 " gives 45.
            val seconds = ringSecondsInput.text.toString().trim().toIntOrNull() ?: 30
            Prefs.setRingSeconds(this, seconds)
            // Prefs keeps only the positive numbers of the retry gaps text.
            Prefs.setRetryGapsCsv(this, retryGapsInput.text.toString())

            Toast.makeText(this, "সংরক্ষিত ✓", Toast.LENGTH_SHORT).show()
            finish()
        }

        findViewById<Button>(R.id.testCallButton).setOnClickListener {
            scheduleLocalTestReminder()
        }

        findViewById<Button>(R.id.startFastSyncButton).setOnClickListener {
            startFastSync()
        }

        findViewById<Button>(R.id.stopFastSyncButton).setOnClickListener {
            stopFastSync()
        }

        findViewById<Button>(R.id.testVoiceButton).setOnClickListener {
            // Only the first test press takes the snapshot, so later presses do not record the
            // test's own values as the originals.
            if (prefsBeforeVoiceTest == null) prefsBeforeVoiceTest = Prefs.isTtsEnabled(this) to Prefs.isBangla(this)
            // TtsSpeaker returns without speaking when TTS is off, so the test turns it on and
            // uses the switch's current Bangla choice.
            Prefs.setTtsEnabled(this, true)
            Prefs.setBangla(this, banglaSwitch.isChecked)

            // The previous test engine is stopped and shut down before it is replaced.
            voiceTest?.stop()
            voiceTest = TtsSpeaker(this)
            voiceTest?.speakReminder(
                nameInput.text.toString(),
                "\u09ac\u09be\u09a1\u09bc\u09bf\u09b0 \u099c\u09a8\u09cd\u09af \u09ac\u09be\u099c\u09be\u09b0 \u0995\u09b0\u09a4\u09c7 \u09b9\u09ac\u09c7"
            )
        }
    }

    private fun scheduleLocalTestReminder() {
        // Without exact-alarm permission the system settings page opens and nothing is scheduled.
        if (!ReminderScheduler.canScheduleExactAlarm(this)) {
            ReminderScheduler.openExactAlarmSettings(this)
            return
        }

        ReminderScheduler.scheduleReminderCall(
            this,
            1001,
            "টেস্ট রিমাইন্ডার",
            System.currentTimeMillis() + 10_000L,
            1
        )

        Toast.makeText(this, "টেস্ট কল ১০ সেকেন্ড পরে আসবে", Toast.LENGTH_SHORT).show()
    }

    private fun startFastSync() {
        val intent = Intent(this, FastSyncService::class.java)
        // The platform expects a service started this way to call startForeground soon after it
        // starts.
        startForegroundService(intent)
        Toast.makeText(this, "Fast Sync চালু", Toast.LENGTH_SHORT).show()
    }

    private fun stopFastSync() {
        val intent = Intent(this, FastSyncService::class.java)
        stopService(intent)
        Toast.makeText(this, "Fast Sync বন্ধ", Toast.LENGTH_SHORT).show()
    }

    /**
     * This releases the test voice engine so it does not outlive the screen, and puts back what the
     * voice test wrote if the user did not save.
     */
    override fun onDestroy() {
        voiceTest?.stop()
        prefsBeforeVoiceTest?.let {
            Prefs.setTtsEnabled(this, it.first)
            Prefs.setBangla(this, it.second)
        }
        super.onDestroy()
    }
}
