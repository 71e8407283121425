/*
 * Drives the registration screen against the test server. It covers the launcher route for a new
 * user, a valid account saved to Prefs, a refusal from the server, local input checks that stop
 * before any request, and a closed server. submit() fills in the number and secret and clicks
 * start; each test then waits for the error view to show or for the screen to finish.
 */
package com.obrira.airemindercall

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class RegistrationTest : AppTestBase() {
    @Test
    fun launcherSendsNewUserToRegistration() {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val main = launch(MainActivity::class.java, intent)
        // With no account, MainActivity finishes at once and hands off to RegistrationActivity.
        assertTrue(main.isFinishing)
        assertEquals(RegistrationActivity::class.java.name, nextStarted()!!.component!!.className)
    }

    private fun submit(number: String, secret: String): RegistrationActivity {
        val activity = launch(RegistrationActivity::class.java)
        activity.findViewById<EditText>(R.id.regNumberInput).setText(number)
        activity.findViewById<EditText>(R.id.regSecretInput).setText(secret)
        activity.findViewById<Button>(R.id.regStartButton).performClick()
        return activity
    }

    private fun RegistrationActivity.error(): TextView = findViewById(R.id.regError)

    @Test
    fun accountFromServerRegistersAndOpensHome() {
        // The spaces around the number are expected to be trimmed before the server matches it.
        val activity = submit(" $PHONE ", "demo-1234")
        waitUntil { activity.isFinishing }
        assertEquals(MainActivity::class.java.name, nextStarted()!!.component!!.className)
        assertTrue(Prefs.isRegistered(app))
        assertEquals("Rahim", Prefs.getUserName(app))
        assertEquals("demo-1234", Prefs.getDeviceSecret(app))
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Rahim"))
        // Registration also sends the push token, so a token is already on the server by the time
        // the screen finishes.
        assertTrue(server.tokens().contains("token-"))
    }

    @Test
    fun wrongSecretShowsServerRefusalAndButtonWorksAgain() {
        val activity = submit(PHONE, "wrong")
        waitUntil { activity.error().visibility == View.VISIBLE }
        assertEquals("Wrong secret code", activity.error().text.toString())
        // After the refusal the start button is enabled again, so the user can retry.
        assertTrue(activity.findViewById<Button>(R.id.regStartButton).isEnabled)
        assertEquals(false, Prefs.isRegistered(app))
    }

    @Test
    fun shortNumberOrEmptySecretIsRefusedBeforeAnyRequest() {
        // The server is closed first, so any request would fail. The messages checked here must
        // therefore come from local checks.
        server.close()
        // A five-digit number fails the length check.
        val short = submit("12345", "demo-1234")
        assertEquals("সঠিক WhatsApp নাম্বার দিন", short.error().text.toString())
        // A secret made only of spaces counts as empty.
        val noSecret = submit(PHONE, "  ")
        assertTrue(noSecret.error().text.startsWith("সিক্রেট কোড দিন"))
        assertTrue(noSecret.findViewById<Button>(R.id.regStartButton).isEnabled)
        // Nothing was started, so neither submit left the screen.
        assertNull(nextStarted())
    }

    @Test
    fun stoppedServerShowsNetworkProblem() {
        server.close()
        val activity = submit(PHONE, "demo-1234")
        waitUntil { activity.error().visibility == View.VISIBLE }
        assertTrue(activity.error().text.startsWith("নেটওয়ার্ক সমস্যা"))
        assertEquals(false, Prefs.isRegistered(app))
    }
}
