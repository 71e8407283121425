/*
 * Counts reported by one sync: fetched, scheduled and skipped reminders.
 */
package com.obrira.airemindercall

data class ReminderSyncResult(
    val fetchedCount: Int,
    val scheduledCount: Int,
    val skippedCount: Int
)
