package com.obrira.airemindercall

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.content.Intent
import android.os.Looper
import androidx.work.Configuration
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import java.io.File
import java.util.concurrent.Executors

/**
 * Each test gets the server stand-in on a free loopback port with a fresh copy of its data, a fresh
 * WorkManager and notifications allowed.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {
    val app = RuntimeEnvironment.getApplication() as ReminderApp
    lateinit var server: StubServer

    /** Changes the stand-in's data before it starts. */
    open fun serverData(data: JSONObject) {}

    @Before
    fun setUpApp() {
        WorkManagerImpl.setDelegate(
            WorkManagerImpl(app, Configuration.Builder().build(), WorkManagerTaskExecutor(Executors.newSingleThreadExecutor()))
        )
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        server = StubServer(::serverData)
    }

    @After
    fun tearDownApp() {
        server.close()
        WorkManagerImpl.setDelegate(null)
    }

    fun register() {
        Prefs.setWhatsappNumber(app, PHONE)
        Prefs.setDeviceSecret(app, "demo-1234")
        Prefs.setUserName(app, "Rahim")
        Prefs.setRegistered(app, true)
    }

    /** Runs the main looper until the condition holds, for work that other threads post back. */
    fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    /** Starts an activity as Android does: one that finishes in onCreate is not resumed. */
    fun <T : Activity> launch(cls: Class<T>, intent: Intent = Intent(app, cls)): T {
        val controller = Robolectric.buildActivity(cls, intent).create()
        if (!controller.get().isFinishing) controller.start().postCreate(null).resume().visible()
        return controller.get()
    }

    fun nextStarted(): Intent? = shadowOf(app).nextStartedActivity

    /** Every activity started so far, such as the home screen's full-screen permission prompt. */
    fun startedIntents(): List<Intent> = generateSequence { nextStarted() }.toList()

    fun Intent.className(): String? = component?.className

    val alarms: List<ShadowAlarmManager.ScheduledAlarm>
        get() = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms

    /** reminder_id and attempt of each alarm set, as "id/attempt". */
    fun alarmIntent(alarm: ShadowAlarmManager.ScheduledAlarm): Intent = shadowOf(alarm.operation).savedIntent

    fun alarmKeys(): Set<String> = alarms.map {
        val intent = alarmIntent(it)
        "${intent.getIntExtra("reminder_id", 0)}/${intent.getIntExtra("attempt", 0)}"
    }.toSet()

    companion object {
        const val PHONE = "8801700000001"
    }
}

/** The server stand-in (stubs/server.py) on a free port, working on a copy of its data. */
class StubServer(edit: (JSONObject) -> Unit) : AutoCloseable {
    private val dataFile = File.createTempFile("server_data", ".json")
    private val process: Process

    init {
        val data = JSONObject(File("stubs/server_data.json").readText())
        edit(data)
        dataFile.writeText(data.toString())
        process = ProcessBuilder("python3", "stubs/server.py", "--port", "0", "--data", dataFile.path)
            .redirectError(ProcessBuilder.Redirect.DISCARD).start()
        ReminderApiClient.baseUrl = process.inputStream.bufferedReader().readLine().substringAfter("listening on ")
    }

    fun data(): JSONObject = JSONObject(dataFile.readText())

    fun reminder(id: Int): JSONObject {
        val arr = data().getJSONArray("reminders")
        return (0 until arr.length()).map { arr.getJSONObject(it) }.first { it.getInt("id") == id }
    }

    fun tokens(): String = data().getJSONArray("accounts").getJSONObject(0).getJSONArray("tokens").toString()

    override fun close() {
        process.destroy()
        process.waitFor()
    }
}
