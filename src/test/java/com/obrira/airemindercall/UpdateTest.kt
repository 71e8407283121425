/*
 * Checks the update path. The home screen reads the latest version from the server and opens
 * UpdateActivity when its code is newer; the update screen downloads the APK and hands it to the
 * system installer. serveVersion() restarts the stub server with latest_version rewritten to a
 * chosen version code and mandatory flag, while update() launches the screen directly with a
 * download URL. A mandatory update finishes home and hides the later button; an optional one
 * leaves home open.
 */
package com.obrira.airemindercall

import android.content.Intent
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.File

class UpdateTest : AppTestBase() {
    private fun serveVersion(code: Int, mandatory: Boolean) {
        // Closes the running server before starting a stub whose latest_version object is edited
        // in place with the given code and flag.
        server.close()
        server = StubServer { data: JSONObject ->
            data.getJSONObject("latest_version").put("version_code", code).put("version_name", "1.1")
                .put("changelog", "Faster sync").put("mandatory", mandatory)
        }
    }

    private fun openHome(): MainActivity {
        register()
        return launch(MainActivity::class.java)
    }

    private fun update(url: String, mandatory: Boolean = false) = launch(UpdateActivity::class.java,
        Intent(app, UpdateActivity::class.java).putExtra("download_url", url).putExtra("mandatory", mandatory))

    private fun UpdateActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun newerMandatoryVersionOpensUpdateScreenInsteadOfHome() {
        // With code 2 the home screen treats the served version as newer and, because it is
        // mandatory, finishes.
        serveVersion(2, true)
        val home = openHome()
        waitUntil { home.isFinishing }
        val intent = startedIntents().single { it.className() == UpdateActivity::class.java.name }
        val screen = launch(UpdateActivity::class.java, intent)
        assertEquals("নতুন আপডেট (v1.1)", screen.text(R.id.updateTitle))
        assertEquals("Faster sync", screen.text(R.id.updateChangelog))
        assertEquals(View.GONE, screen.findViewById<View>(R.id.updateLaterButton).visibility)
        // Back is ignored on a mandatory update, so the screen stays open.
        @Suppress("DEPRECATION") screen.onBackPressed()
        assertFalse(screen.isFinishing)
    }

    @Test
    fun optionalUpdateCanWaitAndSameVersionOpensNothing() {
        val same = openHome()
        // No update intent is expected, so there is nothing to wait for. The sleep gives the
        // version check time to finish before asserting that no update screen was opened.
        Thread.sleep(1_000)
        waitUntil { true }
        assertTrue(startedIntents().none { it.className() == UpdateActivity::class.java.name })
        assertFalse(same.isFinishing)

        serveVersion(2, false)
        val home = openHome()
        var intent: Intent? = null
        // The wait also captures the started intent, so it can then be launched as the update
        // screen.
        waitUntil { intent = startedIntents().find { it.className() == UpdateActivity::class.java.name }; intent != null }
        assertFalse(home.isFinishing)
        val screen = launch(UpdateActivity::class.java, intent!!)
        screen.findViewById<View>(R.id.updateLaterButton).performClick()
        assertTrue(screen.isFinishing)
    }

    @Test
    fun updateDownloadsApkAndOpensInstaller() {
        // Without install permission, the button must first open the unknown-sources settings.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        val screen = update(ReminderApiClient.getLatestVersion()!!.downloadUrl)
        screen.findViewById<Button>(R.id.updateButton).performClick()
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, nextStarted()!!.action)

        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        screen.findViewById<Button>(R.id.updateButton).performClick()
        waitUntil { screen.text(R.id.updateProgressText) == "ইনস্টল স্ক্রিন খুলছে..." }
        // The progress bar reaches 100 before the installer is opened.
        assertEquals(100, screen.findViewById<ProgressBar>(R.id.updateProgress).progress)
        val install = nextStarted()!!
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The APK is handed over as a FileProvider content URI, and its bytes must equal the file
        // the stub server serves.
        assertTrue(install.data.toString().startsWith("content://com.obrira.airemindercall.fileprovider/"))
        val apk = app.contentResolver.openInputStream(install.data!!)!!.use { it.readBytes() }
        assertTrue(apk.contentEquals(File("stubs/update.apk").readBytes()))
    }

    @Test
    fun failedDownloadOffersRetry() {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // A path the server does not have makes the download fail.
        val screen = update(ReminderApiClient.baseUrl + "/download/missing.apk")
        screen.findViewById<Button>(R.id.updateButton).performClick()
        waitUntil { screen.findViewById<Button>(R.id.updateButton).isEnabled }
        // On failure the button is enabled again with a new label, and the progress text shows the
        // failure message.
        assertEquals("আবার চেষ্টা করুন", screen.text(R.id.updateButton))
        assertEquals("ডাউনলোড ব্যর্থ — ইন্টারনেট চেক করুন", screen.text(R.id.updateProgressText))
    }
}
