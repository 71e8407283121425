/*
 * Outcome of a registration attempt: success flag, retry hint, message.
 */
package com.obrira.airemindercall

data class RegisterResult(
    val ok: Boolean,
    val retryable: Boolean,
    val message: String
)
