/*
 * Fetches the current Firebase Cloud Messaging token and registers it with ReminderApiClient
 * together with the stored WhatsApp number and device secret. The token arrives through a Task
 * listener, the network call runs on a new thread, and optional toasts report the result back on
 * the main looper.
 */
package com.obrira.airemindercall

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import com.google.firebase.messaging.FirebaseMessaging

object FcmTokenManager {

    fun registerCurrentToken(
        context: Context,
        showToast: Boolean = false
    ) {
        val phone = Prefs.getWhatsappNumber(context)
        val secret = Prefs.getDeviceSecret(context)

        // Without both values nothing is fetched or sent, and no toast is shown even when
        // showToast is true.
        if (phone.isBlank() || secret.isBlank()) {
            return
        }

        FirebaseMessaging.getInstance()
            .token
            .addOnCompleteListener { task ->
                if (!task.isSuccessful) {
                    if (showToast) {
                        // Shown directly because Task listeners added without an executor run on
                        // the main thread.
                        toast(context, "FCM token failed: ${task.exception?.message}")
                    }
                    return@addOnCompleteListener
                }

                val token = task.result ?: return@addOnCompleteListener

                Thread {
                    try {
                        ReminderApiClient.registerDevice(phone, secret, token)

                        if (showToast) {
                            toastMain(context, "Device registered")
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()

                        if (showToast) {
                            toastMain(context, "Register failed: ${e.message}")
                        }
                    }
                }.start()
            }
    }

    private fun toast(context: Context, message: String) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show()
    }

    /**
     * Used from the worker thread, where a Toast cannot be shown directly, so the message is
     * posted to the main looper.
     */
    private fun toastMain(context: Context, message: String) {
        Handler(Looper.getMainLooper()).post {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        }
    }
}
