// Stand-in for Google's push service (firebase-messaging): the service the push service delivers to.
// Delivering a message or a new token is the push service's part; a test calls these as it would.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

abstract class FirebaseMessagingService : Service() {
    open fun onNewToken(token: String) {}

    open fun onMessageReceived(message: RemoteMessage) {}

    override fun onBind(intent: Intent?): IBinder? = null
}
