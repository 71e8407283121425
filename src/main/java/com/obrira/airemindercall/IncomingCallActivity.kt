/*
 * Shows a reminder as a full-screen incoming call over the lock screen, ringing and vibrating
 * until the user accepts, declines or snoozes, or until the ring time runs out. onCreate reads the
 * reminder id, text and attempt number from the launching intent, logs the call, starts the alert
 * and arms an auto-miss timer on a main-thread handler. The alreadyHandled flag lets only the
 * first outcome act. Each outcome stops the alert, records itself in call history and sends it to
 * the server on a background thread. A miss schedules the next attempt after a configured gap
 * until maxAttempts is reached, while accept, decline and snooze first cancel all remaining
 * attempts.
 */
package com.obrira.airemindercall

import android.app.KeyguardManager
import android.content.Context
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class IncomingCallActivity : AppCompatActivity() {

    /**
     * Set by the first tap or the auto-miss, whichever comes first, so the other outcomes no longer
     * act.
     */
    private var alreadyHandled = false

    private var reminderText: String = ""
    private var reminderId: Int = 1001
    /**
     * Attempt numbers start at 1, and retryGapsMs is indexed from that numbering.
     */
    private var attempt: Int = 1

    /**
     * Kept as fields so stopAlert can silence them from any outcome path; they stay null until the
     * alert starts.
     */
    private var ringtone: Ringtone? = null
    private var vibrator: Vibrator? = null

    private lateinit var statusText: TextView
    private lateinit var incomingButtonsRow: View
    private lateinit var centerEndCallButton: View
    private lateinit var acceptButton: View
    private lateinit var declineButton: View
    private lateinit var snoozeButton: View
    /**
     * Created only when the call is accepted; it is stopped when the end-call button is tapped or
     * the activity is destroyed.
     */
    private var ttsSpeaker: TtsSpeaker? = null

    /**
     * The auto-miss timer and the delayed finish calls all run on this main-thread handler, so
     * removeCallbacksAndMessages(null) clears every one of them at once.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var ringDurationMs: Long = 30_000L
    private var maxAttempts: Int = 6
    private var retryGapsMs: List<Long> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        supportActionBar?.hide()
        showOnLockScreen()

        setContentView(R.layout.activity_incoming_call)

        reminderText = intent.getStringExtra("reminder_text") ?: "Reminder"
        reminderId = intent.getIntExtra("reminder_id", 1001)
        attempt = intent.getIntExtra("attempt", 1)
        ringDurationMs = Prefs.getRingSeconds(this) * 1000L
        retryGapsMs = Prefs.getRetryGapsMillis(this)
        // There is one gap between each pair of consecutive attempts, so for example three gaps
        // allow four attempts in all.
        maxAttempts = retryGapsMs.size + 1

        ReminderCallNotification.cancel(this, reminderId, attempt)

        // Log the incoming call for history
        CallHistoryStore.logIncoming(this, reminderId, reminderText, attempt)

        findViewById<TextView>(R.id.reminderTitle).text = reminderText
        findViewById<TextView>(R.id.attemptChip).text = "Attempt $attempt"
        findViewById<TextView>(R.id.callTimeText).text = SimpleDateFormat("hh:mm a", Locale.getDefault()).format(Date())

        statusText = findViewById(R.id.statusText)
        statusText.text = "রিসিভ করতে সবুজ বাটনে চাপুন"
        incomingButtonsRow = findViewById(R.id.incomingButtonsRow)
        centerEndCallButton = findViewById(R.id.centerEndCallButton)
        acceptButton = findViewById(R.id.acceptButton)
        declineButton = findViewById(R.id.declineButton)
        snoozeButton = findViewById(R.id.snoozeButton)
        // Only the accept path reveals the centre end-call button. Before that, the screen shows
        // the accept, decline and snooze row.
        centerEndCallButton.visibility = View.GONE
        incomingButtonsRow.visibility = View.VISIBLE

        startRingtone()
        startVibration()

        acceptButton.animateTapAction { acceptReminder() }
        declineButton.animateTapAction { declineReminder() }
        snoozeButton.animateTapAction { snoozeReminder() }
        // The end-call button uses a plain listener because it appears only after an outcome is
        // already handled, so the shared guard would block it.
        centerEndCallButton.setOnClickListener { finishCallScreen() }

        startAutoMissTimer()
    }

    /**
     * Taps are ignored once an outcome is handled; a tap claims it at once, though its action runs
     * only after the 90 ms shrink ends.
     */
    private fun View.animateTapAction(onTap: () -> Unit) {
        setOnClickListener {
            if (alreadyHandled) return@setOnClickListener
            // Setting the flag at tap time, not after the animation, means an auto-miss firing
            // during the 90 ms shrink sees the call as handled and does nothing.
            alreadyHandled = true
            animate().scaleX(0.9f).scaleY(0.9f).setDuration(90).withEndAction {
                animate().scaleX(1f).scaleY(1f).setDuration(90).start()
                // The outcome action starts together with the grow-back animation. The outcome
                // methods set alreadyHandled again, which has no further effect.
                onTap()
            }.start()
        }
    }

    private fun startAutoMissTimer() {
        // Fires once, ringDurationMs after onCreate. For example, a 30-second ring setting gives a
        // 30_000 ms delay.
        handler.postDelayed({
            if (!alreadyHandled) {
                alreadyHandled = true
                stopAlert()
                statusText.text = "Missed • Attempt $attempt"

                // Update call outcome in history
                CallHistoryStore.updateOutcome(this, reminderId, attempt, "missed")

                MissedCallNotification.show(this, reminderId, reminderText, attempt)

                // Report missed call outcome to server
                reportOutcomeAsync("missed")

                scheduleNextRetryOrStop()
            }
        }, ringDurationMs)
    }

    private fun scheduleNextRetryOrStop() {
        // The last allowed attempt has been missed. For example, with 3 gaps maxAttempts is 4, so
        // a miss on attempt 4 stops the sequence.
        if (attempt >= maxAttempts) {
            ReminderScheduler.cancelAllAttempts(this, reminderId)
            statusText.text = "সব কল শেষ"
            handler.postDelayed({ finish() }, 700)
            return
        }

        // The gap after attempt n is retryGapsMs[n - 1]. For example, a miss on attempt 2 with
        // gaps [5 min, 10 min] waits 10 minutes before attempt 3. coerceIn clamps out-of-range
        // attempt numbers to the first or last gap.
        val gapMs = retryGapsMs[(attempt - 1).coerceIn(0, retryGapsMs.size - 1)]
        val nextAttempt = attempt + 1
        // The next call is set for the wall-clock time now plus the gap. The boolean result only
        // chooses which status text is shown.
        val scheduled = ReminderScheduler.scheduleReminderCallSilent(
            this,
            reminderId,
            reminderText,
            System.currentTimeMillis() + gapMs,
            nextAttempt
        )
        statusText.text = if (scheduled) {
            "পরের কল নির্ধারিত (চেষ্টা $nextAttempt)"
        } else {
            "Retry schedule failed"
        }
        // The 700 ms delay keeps the status message visible before the screen closes.
        handler.postDelayed({ finish() }, 700)
    }

    private fun showOnLockScreen() {
        window.addFlags(
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
        )

        // From API 27 the activity methods are used alongside the window flags set above.
        // requestDismissKeyguard is given a null callback, so its result is not observed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)

            val keyguardManager = getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
            keyguardManager.requestDismissKeyguard(this, null)
        }
    }

    private fun startRingtone() {
        // Falls back to the default alarm sound when no default ringtone URI exists. getRingtone
        // can still return null, which is why later calls use ?.
        val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
            ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)

        ringtone = RingtoneManager.getRingtone(this, uri)

        // setLooping exists only from API 28, so on older releases the ringtone plays through
        // once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            ringtone?.isLooping = true
        }

        ringtone?.play()
    }

    private fun startVibration() {
        vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator

        // A waveform pattern alternates off and on durations starting with off: no wait, 700 ms
        // on, 400 ms off, then again. Repeat index 0 loops the pattern from its start until cancel
        // is called.
        val pattern = longArrayOf(0, 700, 400, 700, 400)

        vibrator?.vibrate(VibrationEffect.createWaveform(pattern, 0))
    }

    private fun acceptReminder() {
        alreadyHandled = true
        // Removes the pending auto-miss callback so a miss cannot be recorded after the call is
        // accepted.
        handler.removeCallbacksAndMessages(null)
        stopAlert()
        // Accepting ends the retry sequence, so no further attempt calls this reminder.
        ReminderScheduler.cancelAllAttempts(this, reminderId)

        // Update call outcome in history
        CallHistoryStore.updateOutcome(this, reminderId, attempt, "received")

        showReceivedState()

        // Report answered outcome to server
        reportOutcomeAsync("answered")

        // No finish is posted here, so the screen stays open while the reminder is spoken until
        // the user taps end call.
        ttsSpeaker = TtsSpeaker(this).also { speaker ->
            speaker.speakReminder(Prefs.getUserName(this), reminderText)
        }
    }

    private fun declineReminder() {
        alreadyHandled = true
        handler.removeCallbacksAndMessages(null)
        stopAlert()
        // Declining also cancels every remaining attempt.
        ReminderScheduler.cancelAllAttempts(this, reminderId)
        statusText.text = "কল কেটে দিয়েছেন • আর কল আসবে না"

        CallHistoryStore.updateOutcome(this, reminderId, attempt, "declined")

        // Report declined outcome to server
        reportOutcomeAsync("declined")

        handler.postDelayed({ finish() }, 800)
    }

    private fun snoozeReminder() {
        alreadyHandled = true
        handler.removeCallbacksAndMessages(null)
        stopAlert()
        // Existing attempts are cleared before the snooze call is set up. The snoozed call starts
        // again at attempt 1, so the full retry sequence is available again.
        ReminderScheduler.cancelAllAttempts(this, reminderId)

        val snoozeMinutes = Prefs.getSnoozeMinutes(this)
        // For example, a 10-minute snooze schedules the call 600_000 ms from now.
        val triggerAtMillis = System.currentTimeMillis() + snoozeMinutes * 60_000L
        val scheduled = ReminderScheduler.scheduleReminderCallSilent(
            this,
            reminderId,
            reminderText,
            triggerAtMillis,
            1
        )
        CallHistoryStore.updateOutcome(this, reminderId, attempt, "snoozed")

        // Snooze sends a status update to the server rather than an outcome report.
        updateServerStatus("snoozed")

        statusText.text = if (scheduled) {
            "$snoozeMinutes মিনিট পরে আবার মনে করিয়ে দেব"
        } else {
            "Snooze failed"
        }
        Toast.makeText(
            this,
            if (scheduled) "Snoozed $snoozeMinutes min" else "Snooze failed",
            Toast.LENGTH_SHORT
        ).show()
        handler.postDelayed({ finish() }, 800)
    }

    private fun showReceivedState() {
        statusText.text = "Reminder received"
        // The button row fades out over 160 ms. Only then are the views swapped and the end-call
        // button faded in over 220 ms from alpha 0.
        incomingButtonsRow.animate().alpha(0f).setDuration(160).withEndAction {
            incomingButtonsRow.visibility = View.GONE
            centerEndCallButton.visibility = View.VISIBLE
            centerEndCallButton.alpha = 0f
            centerEndCallButton.animate().alpha(1f).setDuration(220).start()
        }.start()
    }

    private fun finishCallScreen() {
        handler.removeCallbacksAndMessages(null)
        stopAlert()
        ttsSpeaker?.stop()
        ttsSpeaker = null
        finish()
    }

    /**
     * Report call outcome to the server on a background thread.
     */
    private fun reportOutcomeAsync(outcome: String) {
        // The attempt and maxAttempts values are captured when this is called, so the thread
        // reports the values from that moment.
        val currentAttempt = attempt
        val currentMaxAttempts = maxAttempts
        Thread {
            try {
                ReminderApiClient.reportOutcome(
                    reminderId = reminderId,
                    outcome = outcome,
                    attempt = currentAttempt,
                    maxAttempts = currentMaxAttempts
                )
            } catch (e: Exception) {
                // Failures are only printed. The outcome is not retried.
                e.printStackTrace()
            }
        }.start()
    }

    /**
     * Update reminder status on the server on a background thread.
     */
    private fun updateServerStatus(status: String) {
        Thread {
            try {
                ReminderApiClient.updateReminderStatus(reminderId, status)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }.start()
    }

    private fun stopAlert() {
        ringtone?.stop()
        vibrator?.cancel()
    }

    override fun onDestroy() {
        // Clears any pending auto-miss or finish callback so none runs after the activity is gone.
        handler.removeCallbacksAndMessages(null)
        stopAlert()
        ttsSpeaker?.stop()
        super.onDestroy()
    }
}
