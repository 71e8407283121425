// Stand-in for Google's push service client (firebase-messaging), which needs Google's servers to
// hand out a token. Only what the app calls: getInstance().token, completing with this install's token.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseMessaging private constructor() {
    private val installToken = "token-" + UUID.randomUUID()

    val token: Task<String>
        get() = Tasks.forResult(installToken)

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance
    }
}
