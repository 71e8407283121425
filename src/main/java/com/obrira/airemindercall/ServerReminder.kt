/*
 * One reminder as the server sends it, with its due time in epoch milliseconds.
 */
package com.obrira.airemindercall

data class ServerReminder(
    val id: Int,
    val title: String,
    val details: String,
    val remindAtMillis: Long,
    val alertType: String,
    val status: String
)
