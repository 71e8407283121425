// Stand-in for Google's push service (firebase-messaging): a delivered message and its data.
package com.google.firebase.messaging

class RemoteMessage(val data: Map<String, String>)
