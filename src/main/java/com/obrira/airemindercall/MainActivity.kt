/*
 * Decides at launch whether to show the dashboard. An unregistered user is sent to
 * RegistrationActivity, and this activity finishes. A registered user gets permission prompts,
 * push token registration, auto sync and a background update check, then a screen whose buttons
 * open settings, new reminders and call history or start a manual sync. Every resume recounts
 * stored call outcomes and runs a silent reminder sync. Network and sync work runs on plain
 * threads, and those threads touch views only through runOnUiThread.
 */
package com.obrira.airemindercall

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

class MainActivity : AppCompatActivity() {
    private val notificationPermissionRequestCode = 5001
    private lateinit var statusTextMain: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Calling finish() inside onCreate skips onStart and onResume, so refreshStats never looks
        // up views that setContentView did not inflate.
        if (!Prefs.isRegistered(this)) {
            startActivity(Intent(this, RegistrationActivity::class.java))
            finish()
            return
        }

        setContentView(R.layout.activity_main)
        requestNotificationPermissionIfNeeded()
        requestFullScreenPermissionIfNeeded()
        FcmTokenManager.registerCurrentToken(this, false)
        AutoSyncManager.startAutoSync(this)
        checkForUpdate()

        statusTextMain = findViewById(R.id.statusTextMain)
        statusTextMain.text = "Firebase Push active • Auto Sync backup active"

        findViewById<ImageView>(R.id.settingsButton)
            .setOnClickListener { startActivity(Intent(this, SettingsActivity::class.java)) }
        findViewById<Button>(R.id.addReminderButton)
            .setOnClickListener { startActivity(Intent(this, AddReminderActivity::class.java)) }
        findViewById<Button>(R.id.historyButton)
            .setOnClickListener { startActivity(Intent(this, CallHistoryActivity::class.java)) }
        findViewById<Button>(R.id.syncReminderButton)
            .setOnClickListener { syncWhatsAppReminders() }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every return to this screen, including back from AddReminderActivity or
        // CallHistoryActivity, so the counts and schedules reflect changes made there.
        refreshStats()
        backgroundSync()
    }

    private fun backgroundSync() {
        // Each resume starts a new thread, and failures are only printed, so the user sees nothing
        // when this sync fails.
        Thread {
            try {
                ReminderSyncHelper.sync(applicationContext)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }.start()
    }

    /**
     * Falls back to 0 when the package lookup throws, so any positive server versionCode then
     * counts as newer. On API 28 and up the long code is narrowed with toInt.
     */
    private fun currentVersionCode(): Int {
        return try {
            val packageInfo = packageManager.getPackageInfo(packageName, 0)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                packageInfo.longVersionCode.toInt()
            } else {
                @Suppress("DEPRECATION")
                packageInfo.versionCode
            }
        } catch (_: Exception) {
            0
        }
    }

    private fun checkForUpdate() {
        Thread {
            val latest = ReminderApiClient.getLatestVersion() ?: return@Thread
            val currentCode = currentVersionCode()
            // Only a strictly higher server code opens the update screen: server 12 against
            // installed 11 launches UpdateActivity, while 11 against 11 stops here.
            if (latest.versionCode <= currentCode) return@Thread
            if (latest.downloadUrl.isBlank()) return@Thread

            runOnUiThread {
                val intent = Intent(this, UpdateActivity::class.java)
                intent.putExtra("version_name", latest.versionName)
                intent.putExtra("changelog", latest.changelog)
                intent.putExtra("download_url", latest.downloadUrl)
                intent.putExtra("mandatory", latest.mandatory)
                startActivity(intent)
                // For a mandatory update this activity finishes, so going back from UpdateActivity
                // does not return to the dashboard.
                if (latest.mandatory) finish()
            }
        }.start()
    }

    /**
     * Outcomes other than received and missed count only toward the total: 5 calls with 3 received
     * and 1 missed show 5, 3 and 1.
     */
    private fun refreshStats() {
        val calls = CallHistoryStore.getAll(this)
        val total = calls.size
        val received = calls.count { it.outcome == "received" }
        val missed = calls.count { it.outcome == "missed" }
        findViewById<TextView>(R.id.statTotal).text = total.toString()
        findViewById<TextView>(R.id.statReceived).text = received.toString()
        findViewById<TextView>(R.id.statMissed).text = missed.toString()
    }

    private fun syncWhatsAppReminders() {
        // Without exact alarm permission the user is sent to its settings and no sync starts;
        // tapping again after granting runs the sync.
        if (!ReminderScheduler.canScheduleExactAlarm(this)) {
            ReminderScheduler.openExactAlarmSettings(this)
            return
        }
        statusTextMain.text = "Syncing reminders..."
        Thread {
            try {
                val result = ReminderSyncHelper.sync(applicationContext)
                runOnUiThread {
                    statusTextMain.text = "Synced ${result.scheduledCount} reminder(s) • Push active"
                    Toast.makeText(this, "Synced ${result.scheduledCount} reminder(s)", Toast.LENGTH_LONG).show()
                }
            } catch (e: Exception) {
                runOnUiThread {
                    statusTextMain.text = "Sync failed: ${e.message}"
                    Toast.makeText(this, "Sync failed: ${e.message}", Toast.LENGTH_LONG).show()
                }
            }
        }.start()
    }

    @Suppress("DEPRECATION")
    private fun requestNotificationPermissionIfNeeded() {
        // Only API 33 and up has a runtime notification permission, so older versions skip the
        // request; MissedCallNotification checks the grant again before each post.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), notificationPermissionRequestCode)
        }
    }

    private fun requestFullScreenPermissionIfNeeded() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return
        val manager = getSystemService(NotificationManager::class.java)
        // If full-screen intents are already allowed, there is no toast and no settings screen;
        // otherwise the package URI opens this app's own settings page.
        if (manager.canUseFullScreenIntent()) return
        Toast.makeText(this, "Full-screen notification allow করুন", Toast.LENGTH_LONG).show()
        val intent = Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT).apply {
            data = Uri.parse("package:$packageName")
        }
        startActivity(intent)
    }
}
