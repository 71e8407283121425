/*
 * Keeps a capped log of reminder call events as one JSON array string in private
 * SharedPreferences. logIncoming appends an "incoming" row, updateOutcome later rewrites the
 * outcome of the newest row with the same reminderId and attempt, and getAll turns the array back
 * into CallEvent objects, newest first. Each public call reads the whole array, changes it and
 * writes it back, so the methods are synchronized on the object to keep those cycles from
 * interleaving. Every write goes through trimAndSave, which keeps only the latest MAX_EVENTS rows.
 */
package com.obrira.airemindercall

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

object CallHistoryStore {
    data class CallEvent(
        val eventId: Long,
        val reminderId: Int,
        val text: String,
        val attempt: Int,
        val timestamp: Long,
        val outcome: String
    )

    private const val PREFS = "call_history_prefs"
    private const val KEY = "events"
    /**
     * Cap on stored rows; once an append makes 301 rows, the oldest one is dropped.
     */
    private const val MAX_EVENTS = 300

    @Synchronized
    fun logIncoming(context: Context, reminderId: Int, text: String, attempt: Int) {
        val arr = readArray(context)
        val obj = JSONObject().apply {
            put("eventId", System.currentTimeMillis())
            put("reminderId", reminderId)
            put("text", text)
            put("attempt", attempt)
            put("timestamp", System.currentTimeMillis())
            put("outcome", "incoming")
        }
        arr.put(obj)
        trimAndSave(context, arr)
    }

    @Synchronized
    fun updateOutcome(context: Context, reminderId: Int, attempt: Int, outcome: String) {
        val arr = readArray(context)
        // Walks from the end so the most recently appended row for this reminder and attempt is
        // the one updated, even when older rows share the same pair.
        for (i in arr.length() - 1 downTo 0) {
            val o = arr.optJSONObject(i) ?: continue
            if (o.optInt("reminderId") == reminderId && o.optInt("attempt") == attempt) {
                o.put("outcome", outcome)
                trimAndSave(context, arr)
                return
            }
        }
        // if incoming wasn't found, keep a fallback row with the outcome
        val fallback = JSONObject().apply {
            put("eventId", System.currentTimeMillis())
            put("reminderId", reminderId)
            put("text", "")
            put("attempt", attempt)
            put("timestamp", System.currentTimeMillis())
            put("outcome", outcome)
        }
        arr.put(fallback)
        trimAndSave(context, arr)
    }

    @Synchronized
    fun getAll(context: Context): List<CallEvent> {
        val arr = readArray(context)
        val out = ArrayList<CallEvent>(arr.length())
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            out.add(
                CallEvent(
                    eventId = o.optLong("eventId"),
                    reminderId = o.optInt("reminderId"),
                    text = o.optString("text", "Reminder"),
                    attempt = o.optInt("attempt", 1),
                    timestamp = o.optLong("timestamp"),
                    outcome = o.optString("outcome", "incoming")
                )
            )
        }
        // Rows come back ordered by timestamp, newest first, not in their stored order.
        return out.sortedByDescending { it.timestamp }
    }

    @Synchronized
    fun clear(context: Context) {
        prefs(context).edit().remove(KEY).apply()
    }

    private fun readArray(context: Context): JSONArray {
        val raw = prefs(context).getString(KEY, "[]") ?: "[]"
        // A stored value that fails to parse is treated as an empty list, and the next save
        // replaces it.
        return try { JSONArray(raw) } catch (_: Exception) { JSONArray() }
    }

    private fun trimAndSave(context: Context, arr: JSONArray) {
        val trimmed = if (arr.length() <= MAX_EVENTS) arr else {
            val newer = JSONArray()
            // Copies only the last MAX_EVENTS entries; with 305 rows the loop starts at index 5,
            // so indices 0 to 4 are dropped.
            for (i in (arr.length() - MAX_EVENTS) until arr.length()) newer.put(arr.get(i))
            newer
        }
        // apply() writes to disk in the background, but the in-memory preferences already hold the
        // new string, so a following readArray sees it.
        prefs(context).edit().putString(KEY, trimmed.toString()).apply()
    }

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
