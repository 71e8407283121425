/*
 * Keeps all app settings in one private SharedPreferences file, read through the application
 * context. Text values are trimmed on write and read back as empty when absent. Registration
 * counts only when its flag is set and a number is stored. Retry gaps are kept as a CSV of
 * minutes, cleaned when saved and filtered again when read, then turned into milliseconds that
 * also fix the attempt count.
 */
package com.obrira.airemindercall

import android.content.Context
import android.content.SharedPreferences

object Prefs {
    private const val FILE = "app_settings"
    private const val KEY_NUMBER = "whatsapp_number"
    private const val KEY_SECRET = "device_secret"
    private const val KEY_TTS = "tts_enabled"
    private const val KEY_BANGLA = "tts_bangla"
    private const val KEY_SNOOZE = "snooze_minutes"
    private const val KEY_RING_SECONDS = "ring_seconds"
    private const val KEY_RETRY_GAPS = "retry_gaps_minutes"
    private const val KEY_REGISTERED = "registered"
    private const val KEY_NAME = "user_name"
    private const val DEFAULT_GAPS = "0.5,15,0.5,30,0.5"

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    fun getUserName(context: Context): String = prefs(context).getString(KEY_NAME, "") ?: ""
    fun setUserName(context: Context, value: String) = prefs(context).edit().putString(KEY_NAME, value.trim()).apply()

    /**
     * Clearing the stored number alone makes this false, which sends MainActivity back to
     * RegistrationActivity.
     */
    fun isRegistered(context: Context): Boolean = prefs(context).getBoolean(KEY_REGISTERED, false) && getWhatsappNumber(context).isNotEmpty()
    fun setRegistered(context: Context, value: Boolean) = prefs(context).edit().putBoolean(KEY_REGISTERED, value).apply()

    fun getWhatsappNumber(context: Context): String = prefs(context).getString(KEY_NUMBER, "") ?: ""
    fun setWhatsappNumber(context: Context, value: String) = prefs(context).edit().putString(KEY_NUMBER, value.trim()).apply()
    fun getDeviceSecret(context: Context): String = prefs(context).getString(KEY_SECRET, "") ?: ""
    fun setDeviceSecret(context: Context, value: String) = prefs(context).edit().putString(KEY_SECRET, value.trim()).apply()
    fun isTtsEnabled(context: Context): Boolean = prefs(context).getBoolean(KEY_TTS, true)
    fun setTtsEnabled(context: Context, value: Boolean) = prefs(context).edit().putBoolean(KEY_TTS, value).apply()
    fun isBangla(context: Context): Boolean = prefs(context).getBoolean(KEY_BANGLA, true)
    fun setBangla(context: Context, value: Boolean) = prefs(context).edit().putBoolean(KEY_BANGLA, value).apply()
    fun getSnoozeMinutes(context: Context): Int = prefs(context).getInt(KEY_SNOOZE, 5)
    fun setSnoozeMinutes(context: Context, value: Int) = prefs(context).edit().putInt(KEY_SNOOZE, value).apply()

    fun getRingSeconds(context: Context): Int = prefs(context).getInt(KEY_RING_SECONDS, 30)
    /**
     * Only the setter clamps: 200 is stored as 120 and 2 as 5. The default of 30 already lies in
     * range.
     */
    fun setRingSeconds(context: Context, value: Int) = prefs(context).edit().putInt(KEY_RING_SECONDS, value.coerceIn(5, 120)).apply()

    fun getRetryGapsCsv(context: Context): String = prefs(context).getString(KEY_RETRY_GAPS, DEFAULT_GAPS) ?: DEFAULT_GAPS
    fun setRetryGapsCsv(context: Context, value: String) {
        // Example: " 1.0, x, -2, 0.5" becomes "1,0.5", because unparseable and non-positive
        // entries are dropped and whole numbers lose their ".0". Input with no valid entry stores
        // DEFAULT_GAPS.
        val cleaned = value.split(",")
            .mapNotNull { it.trim().toDoubleOrNull() }
            .filter { it > 0.0 }
            .joinToString(",") { num -> if (num == num.toLong().toDouble()) num.toLong().toString() else num.toString() }
        prefs(context).edit().putString(KEY_RETRY_GAPS, cleaned.ifBlank { DEFAULT_GAPS }).apply()
    }

    fun getRetryGapsMillis(context: Context): List<Long> {
        // Minutes become milliseconds by multiplying by 60000 and truncating: 0.5 gives 30000 and
        // 15 gives 900000. The defaults give 30000, 900000, 30000, 1800000, 30000.
        val nums = getRetryGapsCsv(context).split(",")
            .mapNotNull { it.trim().toDoubleOrNull() }
            .filter { it > 0.0 }
            .map { (it * 60_000L).toLong() }
        return if (nums.isEmpty()) DEFAULT_GAPS.split(",").map { (it.toDouble() * 60_000L).toLong() } else nums
    }

    /**
     * One first call plus one retry per gap, so the five default gaps give 6 attempts.
     */
    fun getMaxAttempts(context: Context): Int = getRetryGapsMillis(context).size + 1
}
