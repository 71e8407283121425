/*
 * Registers this device with the reminder backend and then opens MainActivity. A tap on the start
 * button runs submit(), which checks the typed number and secret and then asks Firebase Messaging
 * for the FCM token. The token callback starts a worker thread that calls
 * ReminderApiClient.registerDevice, and the `main` handler brings the result back to the UI
 * thread. On success the user's details go into Prefs and the activity finishes; on failure the
 * button is restored and the message is shown in the error view.
 */
package com.obrira.airemindercall

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.firebase.messaging.FirebaseMessaging

class RegistrationActivity : AppCompatActivity() {
    private lateinit var numberInput: EditText
    private lateinit var secretInput: EditText
    private lateinit var startButton: Button
    private lateinit var errorText: TextView
    /**
     * Bound to the main looper so the worker thread below can hand its result back to the UI
     * thread, which is the only thread that may touch the views.
     */
    private val main = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(R.layout.activity_registration)

        numberInput = findViewById(R.id.regNumberInput)
        secretInput = findViewById(R.id.regSecretInput)
        startButton = findViewById(R.id.regStartButton)
        errorText = findViewById(R.id.regError)

        startButton.setOnClickListener { submit() }
    }

    private fun submit() {
        val number = numberInput.text.toString().trim()
        val secret = secretInput.text.toString().trim()

        // Both inputs are trimmed first, so a number such as "12345" or "   12345 " (5 characters
        // after trimming) fails this check.
        if (number.length < 6) { showError("সঠিক WhatsApp নাম্বার দিন"); return }
        if (secret.isEmpty()) { showError("সিক্রেট কোড দিন (ওয়েব পোর্টালে আছে)"); return }

        errorText.visibility = View.GONE
        // The button stays disabled while a request is in flight, so a second tap cannot start
        // another registration; every failure path calls resetButton() to enable it again.
        startButton.isEnabled = false
        startButton.text = "যাচাই হচ্ছে..."

        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (!task.isSuccessful) {
                resetButton()
                showError("FCM token পাওয়া যায়নি, ইন্টারনেট চেক করুন")
                return@addOnCompleteListener
            }
            // A null token is sent as an empty string rather than stopping registration.
            val token = task.result ?: ""
            Thread {
                // Any exception from the network call is turned into a failed RegisterResult
                // carrying the exception text, so the UI block below handles it like an ordinary
                // server error.
                val result = try {
                    ReminderApiClient.registerDevice(number, secret, token)
                } catch (e: Exception) {
                    RegisterResult(false, true, "নেটওয়ার্ক সমস্যা: ${e.message}")
                }
                main.post {
                    if (result.ok) {
                        // On success result.message holds the user's name; it is stored here and
                        // also used in the welcome toast.
                        Prefs.setUserName(this, result.message)
                        Prefs.setWhatsappNumber(this, number)
                        Prefs.setDeviceSecret(this, secret)
                        Prefs.setRegistered(this, true)
                        Toast.makeText(this, "স্বাগতম, ${result.message}!", Toast.LENGTH_SHORT).show()
                        startActivity(Intent(this, MainActivity::class.java))
                        // Finishing the activity removes it from the back stack, so pressing back
                        // from MainActivity does not return to this screen.
                        finish()
                    } else {
                        resetButton()
                        showError(result.message)
                    }
                }
            }.start()
        }
    }

    private fun resetButton() {
        startButton.isEnabled = true
        startButton.text = "লগইন করুন"
    }

    private fun showError(msg: String) {
        errorText.text = msg
        errorText.visibility = View.VISIBLE
    }
}
