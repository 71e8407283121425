/*
 * Lets the user write a reminder, pick its date and time, and create it on the server. remindAt is
 * the one Calendar that both pickers edit and the preview reads, so picking a date keeps the
 * chosen time and picking a time keeps the chosen date. Saving checks the text and a future time
 * on the main thread, then runs the server call on a worker thread. It comes back to the main
 * thread to set the local call alarm for attempt 1 under the id the server returned, so no alarm
 * is set unless the server accepts the reminder.
 */
package com.obrira.airemindercall

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class AddReminderActivity : AppCompatActivity() {
    /**
     * Starts at the current minute, so a reminder saved without picking a later time is refused.
     */
    private val remindAt: Calendar = Calendar.getInstance().apply {
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }
    private lateinit var whenPreview: TextView
    private lateinit var saveButton: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(R.layout.activity_add_reminder)

        val textInput = findViewById<EditText>(R.id.reminderTextInput)
        val alertTypeGroup = findViewById<RadioGroup>(R.id.alertTypeGroup)
        whenPreview = findViewById(R.id.whenPreview)
        saveButton = findViewById(R.id.saveReminderButton)
        showPreview()

        findViewById<ImageView>(R.id.backButton).setOnClickListener { finish() }
        findViewById<Button>(R.id.pickDateButton).setOnClickListener {
            DatePickerDialog(this, { _, year, month, day ->
                remindAt.set(year, month, day)
                showPreview()
            }, remindAt.get(Calendar.YEAR), remindAt.get(Calendar.MONTH), remindAt.get(Calendar.DAY_OF_MONTH)).show()
        }
        findViewById<Button>(R.id.pickTimeButton).setOnClickListener {
            // The false asks for a 12-hour dial to match the preview's hh:mm a, while hour still
            // arrives as 0 to 23 for HOUR_OF_DAY.
            TimePickerDialog(this, { _, hour, minute ->
                remindAt.set(Calendar.HOUR_OF_DAY, hour)
                remindAt.set(Calendar.MINUTE, minute)
                showPreview()
            }, remindAt.get(Calendar.HOUR_OF_DAY), remindAt.get(Calendar.MINUTE), false).show()
        }
        saveButton.setOnClickListener {
            // The alert types are the ones sync and push schedule a call for.
            val alertType = if (alertTypeGroup.checkedRadioButtonId == R.id.alertBoth) "both" else "ringtone"
            // Trimming makes text of only spaces count as empty, so save refuses it.
            save(textInput.text.toString().trim(), alertType)
        }
    }

    private fun showPreview() {
        // With an English locale, 9:30 in the morning on 5 March 2030 reads 05 Mar 2030, 09:30 AM.
        whenPreview.text = SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.getDefault()).format(remindAt.time)
    }

    private fun save(text: String, alertType: String) {
        // Read once before the checks, so the time that is tested is the same time that is sent
        // and scheduled.
        val triggerAtMillis = remindAt.timeInMillis
        if (text.isEmpty()) { toast("রিমাইন্ডার লিখুন"); return }
        // A time equal to now is refused too, so an untouched screen fails here once its starting
        // minute has begun.
        if (triggerAtMillis <= System.currentTimeMillis()) { toast("ভবিষ্যতের সময় বেছে নিন"); return }

        // Disabled while the request runs, so repeated taps cannot create the reminder twice.
        saveButton.isEnabled = false
        // Read on the main thread before the worker starts.
        val number = Prefs.getWhatsappNumber(this)
        Thread {
            try {
                // Blocks on the network; a refusal or an unreachable server throws and lands in
                // the catch below.
                val id = ReminderApiClient.createReminder(number, text, triggerAtMillis, alertType)
                runOnUiThread {
                    // The alarm is set, and the screen closed, only after the server answers,
                    // under the server's id with 1 as the first attempt.
                    ReminderScheduler.scheduleReminderCall(this, id, text, triggerAtMillis, 1)
                    toast("Reminder saved")
                    finish()
                }
            } catch (e: Exception) {
                runOnUiThread {
                    // Re-enabled only on failure so the user can try again; on success the screen
                    // closes instead.
                    saveButton.isEnabled = true
                    toast("Save failed: ${e.message}")
                }
            }
        }.start()
    }

    private fun toast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }
}
