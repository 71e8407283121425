package com.obrira.airemindercall

import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * The app's server: JSON over HTTP. Calls block, so callers run them off the main thread.
 */
object ReminderApiClient {
    /**
     * The one setting that points the app at its server (the stand-in in stubs/ on this machine).
     */
    @Volatile
    var baseUrl: String = "http://127.0.0.1:8787"

    private const val TIMEOUT_MS = 15_000

    /**
     * On success message is the user's name. A refusal carries the server's message and is not
     * retryable; a server fault (5xx) may pass on a later try.
     */
    fun registerDevice(phone: String, secret: String, token: String): RegisterResult {
        val body = JSONObject().put("phone", phone).put("secret", secret).put("token", token)
        val (code, json) = send("POST", "/api/register", body)
        return if (code == HttpURLConnection.HTTP_OK) {
            RegisterResult(true, false, json.optString("name"))
        } else {
            RegisterResult(false, code >= 500, json.optString("message", "Server error $code"))
        }
    }

    fun fetchReminders(number: String): List<ServerReminder> {
        val arr = call("GET", "/api/reminders?phone=" + URLEncoder.encode(number, "UTF-8"))
            .getJSONArray("reminders")
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            ServerReminder(
                id = o.getInt("id"),
                title = o.optString("title"),
                details = o.optString("details"),
                remindAtMillis = o.getLong("remind_at"),
                alertType = o.optString("alert_type"),
                status = o.optString("status")
            )
        }
    }

    /**
     * Creates a reminder for the number and returns the id the server gave it.
     */
    fun createReminder(phone: String, title: String, remindAtMillis: Long, alertType: String): Int {
        val body = JSONObject().put("phone", phone).put("title", title)
            .put("remind_at", remindAtMillis).put("alert_type", alertType)
        return call("POST", "/api/reminders", body).getInt("id")
    }

    fun reportOutcome(reminderId: Int, outcome: String, attempt: Int, maxAttempts: Int) {
        val body = JSONObject().put("outcome", outcome).put("attempt", attempt).put("max_attempts", maxAttempts)
        call("POST", "/api/reminders/$reminderId/outcome", body)
    }

    fun updateReminderStatus(reminderId: Int, status: String) {
        call("POST", "/api/reminders/$reminderId/status", JSONObject().put("status", status))
    }

    /**
     * Null when the server can't be reached or gives no version.
     */
    fun getLatestVersion(): AppVersionInfo? = try {
        val o = call("GET", "/api/version")
        AppVersionInfo(
            versionCode = o.getInt("version_code"),
            versionName = o.optString("version_name"),
            changelog = o.optString("changelog"),
            downloadUrl = o.optString("download_url"),
            mandatory = o.optBoolean("mandatory")
        )
    } catch (e: Exception) {
        e.printStackTrace()
        null
    }

    /**
     * Saves url into file, reporting whole percents from the server's Content-Length. False on any
     * failure or a short download.
     */
    fun downloadApk(url: String, file: File, onProgress: (Int) -> Unit): Boolean {
        val conn = URL(url).openConnection() as HttpURLConnection
        return try {
            conn.connectTimeout = TIMEOUT_MS
            conn.readTimeout = TIMEOUT_MS
            if (conn.responseCode != HttpURLConnection.HTTP_OK) return false
            val total = conn.contentLengthLong
            var done = 0L
            var lastPercent = -1
            conn.inputStream.use { input ->
                file.outputStream().use { output ->
                    val buffer = ByteArray(8192)
                    while (true) {
                        val n = input.read(buffer)
                        if (n < 0) break
                        output.write(buffer, 0, n)
                        done += n
                        val percent = if (total > 0) (done * 100 / total).toInt() else 0
                        if (percent != lastPercent) {
                            lastPercent = percent
                            onProgress(percent)
                        }
                    }
                }
            }
            total <= 0 || done == total
        } catch (e: Exception) {
            e.printStackTrace()
            false
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Throws with the server's message unless it answers 2xx.
     */
    private fun call(method: String, path: String, body: JSONObject? = null): JSONObject {
        val (code, json) = send(method, path, body)
        if (code !in 200..299) throw IOException(json.optString("message", "Server error $code"))
        return json
    }

    private fun send(method: String, path: String, body: JSONObject?): Pair<Int, JSONObject> {
        val conn = URL(baseUrl.trimEnd('/') + path).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = method
            conn.connectTimeout = TIMEOUT_MS
            conn.readTimeout = TIMEOUT_MS
            if (body != null) {
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conn.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            val code = conn.responseCode
            val stream = if (code < 400) conn.inputStream else conn.errorStream
            val text = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            return code to (if (text.isBlank()) JSONObject() else JSONObject(text))
        } finally {
            conn.disconnect()
        }
    }
}
