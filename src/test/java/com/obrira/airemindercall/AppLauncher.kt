/*
 * Runs the app's launch chain as a loop. Each pass builds the activity that an intent names and
 * brings it to the screen, unless onCreate has already finished it. The next started activity is
 * followed only when the current one has finished, so the loop stops at the first screen that
 * stays open. show prints the visible texts and tries to draw a PNG. signIn fills the registration
 * form from system properties and idles until the screen closes, shows its error or ten seconds
 * pass.
 */
package com.obrira.airemindercall

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the app under Robolectric (the Android host here) by its launcher intent, as Android does,
 * follows each activity it starts and prints what the screen shows, with a PNG in target/screens where
 * the machine draws it. With -Dphone=... -Dsecret=... it signs in on the registration screen against
 * the running server stand-in. An example, not a test: it asserts nothing (README has the command).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class AppLauncher {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun launch() {
        var intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
        while (intent != null) {
            // create runs on its own first, so an activity that finishes in onCreate is never
            // started or resumed.
            val controller = Robolectric.buildActivity(Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent).create()
            val activity = controller.get()
            if (!activity.isFinishing) {
                controller.start().postCreate(null).resume().visible()
                idle()
                show(activity)
                if (activity is RegistrationActivity) signIn(activity)
            }
            println("${activity.javaClass.simpleName}: ${if (activity.isFinishing) "finished" else "open"}")
            // Only a finished activity hands on to the next one; a missing intent, or one without
            // a component, ends the loop.
            intent = if (activity.isFinishing) shadowOf(app).nextStartedActivity?.takeIf { it.component != null } else null
        }
    }

    private fun signIn(activity: RegistrationActivity) {
        // Without -Dphone the form is left as it is shown.
        val phone = System.getProperty("phone") ?: return
        activity.findViewById<EditText>(R.id.regNumberInput).setText(phone)
        activity.findViewById<EditText>(R.id.regSecretInput).setText(System.getProperty("secret", ""))
        activity.findViewById<Button>(R.id.regStartButton).performClick()
        val end = System.currentTimeMillis() + 10_000
        // Idles in a loop so the registration result, coming from another thread, can reach the
        // main thread before the check repeats.
        while (!activity.isFinishing && activity.findViewById<View>(R.id.regError).visibility != View.VISIBLE &&
            System.currentTimeMillis() < end) idle()
        show(activity)
    }

    private fun idle() {
        // The sleep gives other threads time to post their results before the looper is run.
        Thread.sleep(100)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun show(activity: Activity) {
        println("== ${activity.javaClass.simpleName}")
        printTexts(activity.window.decorView)
        try {
            val root = activity.window.decorView
            // coerceAtLeast(1) keeps createBitmap from rejecting a zero size when the view has no
            // layout.
            val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            val file = File("target/screens/${activity.javaClass.simpleName}.png").apply { parentFile!!.mkdirs() }
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("   picture: $file")
        } catch (e: Throwable) {
            println("   no picture on this machine: $e")
        }
    }

    private fun printTexts(view: View) {
        // A hidden view is skipped together with its whole subtree.
        if (view.visibility != View.VISIBLE) return
        if (view is TextView) {
            // Empty fields print their hint instead, so input boxes still show up.
            val text = view.text.ifEmpty { view.hint ?: "" }
            if (text.isNotBlank()) println("   [${view.javaClass.simpleName}] $text")
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
