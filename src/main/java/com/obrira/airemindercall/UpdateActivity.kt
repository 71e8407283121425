/*
 * Shows an update screen built from intent extras, downloads the APK on a background thread and
 * hands it to the system installer. Progress and results reach the views through a main-looper
 * handler. The mandatory flag hides the later button and makes back presses do nothing.
 * startUpdate checks the URL and the install permission before any download, and installApk runs
 * only after a successful download.
 */
package com.obrira.airemindercall

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import java.io.File

class UpdateActivity : AppCompatActivity() {

    private lateinit var updateButton: Button
    private lateinit var progressBar: ProgressBar
    private lateinit var progressText: TextView

    private var downloadUrl = ""
    /**
     * Defaults to true, so a missing "mandatory" extra also hides the later button and blocks
     * back.
     */
    private var mandatory = true
    /**
     * The download thread sends every view change through this handler, because views may only be
     * touched on the UI thread.
     */
    private val main = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(R.layout.activity_update)

        val versionName = intent.getStringExtra("version_name") ?: ""
        val changelog = intent.getStringExtra("changelog") ?: ""
        downloadUrl = intent.getStringExtra("download_url") ?: ""
        mandatory = intent.getBooleanExtra("mandatory", true)

        findViewById<TextView>(R.id.updateTitle).text =
            if (versionName.isNotBlank()) "নতুন আপডেট (v$versionName)" else "নতুন আপডেট এসেছে"
        findViewById<TextView>(R.id.updateChangelog).text =
            changelog.ifBlank { "অ্যাপের নতুন version পাওয়া গেছে।" }

        updateButton = findViewById(R.id.updateButton)
        progressBar = findViewById(R.id.updateProgress)
        progressText = findViewById(R.id.updateProgressText)

        val laterButton = findViewById<TextView>(R.id.updateLaterButton)
        laterButton.visibility = if (mandatory) View.GONE else View.VISIBLE
        laterButton.setOnClickListener { finish() }

        updateButton.setOnClickListener { startUpdate() }
    }

    private fun startUpdate() {
        // A blank URL stops here, before any permission prompt or download.
        if (downloadUrl.isBlank()) {
            Toast.makeText(this, "ডাউনলোড লিংক পাওয়া যায়নি", Toast.LENGTH_LONG).show()
            return
        }

        // অজানা উৎস থেকে ইনস্টল পারমিশন
        if (!packageManager.canRequestPackageInstalls()) {
            Toast.makeText(
                this,
                "ইনস্টল অনুমতি দিন, তারপর আবার আপডেট চাপুন",
                Toast.LENGTH_LONG
            ).show()
            try {
                startActivity(
                    Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:$packageName")
                    )
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // No result is awaited from the settings screen, so the user must grant permission and
            // tap update again.
            return
        }

        // Disabling the button keeps a second tap from starting another thread that writes the
        // same file.
        updateButton.isEnabled = false
        updateButton.text = "ডাউনলোড হচ্ছে..."
        progressBar.visibility = View.VISIBLE
        progressText.visibility = View.VISIBLE

        // The file name is fixed, so each download overwrites the previous APK.
        val apkFile = File(getExternalFilesDir(null), "update.apk")
        Thread {
            // The progress callback runs on the download thread, so each value is re-posted to the
            // main thread before it touches the views.
            val ok = ReminderApiClient.downloadApk(downloadUrl, apkFile) { p ->
                main.post {
                    progressBar.progress = p
                    progressText.text = "$p%"
                }
            }
            main.post {
                if (ok) {
                    // Runs only when downloadApk returned true.
                    installApk(apkFile)
                } else {
                    updateButton.isEnabled = true
                    updateButton.text = "আবার চেষ্টা করুন"
                    progressText.text = "ডাউনলোড ব্যর্থ — ইন্টারনেট চেক করুন"
                }
            }
        }.start()
    }

    private fun installApk(apkFile: File) {
        try {
            // The authority must match a FileProvider declared for this package; a mismatch throws
            // and is handled by the catch below.
            val uri = FileProvider.getUriForFile(
                this,
                "$packageName.fileprovider",
                apkFile
            )
            val install = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                // Grants the installer read access to the content URI, which it cannot open
                // without this flag.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            startActivity(install)
            progressText.text = "ইনস্টল স্ক্রিন খুলছে..."
        } catch (e: Exception) {
            e.printStackTrace()
            updateButton.isEnabled = true
            updateButton.text = "আবার চেষ্টা করুন"
            Toast.makeText(this, "ইনস্টল শুরু করা গেল না", Toast.LENGTH_LONG).show()
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // When the update is mandatory the back press is swallowed, so this screen cannot be left
        // with back.
        if (!mandatory) super.onBackPressed()
    }
}
