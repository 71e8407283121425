/*
 * Shows the locally logged reminder calls as text rows, one per call, and lets the user refresh or
 * clear them. showHistory rebuilds the whole list from CallHistoryStore each time. Clear and
 * refresh therefore only change the store or reread it, and then rebuild.
 */
package com.obrira.airemindercall

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class CallHistoryActivity : AppCompatActivity() {
    private lateinit var historyContainer: LinearLayout
    private lateinit var emptyText: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(R.layout.activity_call_history)

        historyContainer = findViewById(R.id.historyContainer)
        emptyText = findViewById(R.id.emptyText)

        findViewById<ImageView>(R.id.backButton).setOnClickListener { finish() }
        findViewById<Button>(R.id.refreshHistoryButton).setOnClickListener { showHistory() }
        findViewById<Button>(R.id.clearHistoryButton).setOnClickListener {
            CallHistoryStore.clear(this)
            showHistory()
        }
        showHistory()
    }

    /**
     * One row per logged call, newest first as CallHistoryStore returns them.
     */
    private fun showHistory() {
        // Emptied first so that repeated refreshes do not stack duplicate rows.
        historyContainer.removeAllViews()
        val calls = CallHistoryStore.getAll(this)
        // The empty message shows only when the store returns no calls.
        emptyText.visibility = if (calls.isEmpty()) View.VISIBLE else View.GONE
        val format = SimpleDateFormat("dd MMM, hh:mm a", Locale.getDefault())
        for (call in calls) {
            historyContainer.addView(TextView(this).apply {
                // A row reads the reminder text, then on a second line something like Attempt 2 •
                // 05 Mar, 09:30 AM • received.
                text = "${call.text}\nAttempt ${call.attempt} • ${format.format(Date(call.timestamp))} • ${call.outcome}"
                setTextColor(getColor(outcomeColor(call.outcome)))
                // These padding values are pixels, not dp.
                setPadding(0, 16, 0, 16)
            })
        }
    }

    /**
     * Any other outcome, such as incoming, falls back to the primary text colour.
     */
    private fun outcomeColor(outcome: String): Int = when (outcome) {
        "received" -> R.color.success
        "missed" -> R.color.danger
        "declined" -> R.color.text_secondary
        "snoozed" -> R.color.accent
        else -> R.color.text_primary
    }
}
