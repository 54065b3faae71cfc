/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessagingService: on a device Google Play services
 * delivers the messages. Here a delivered com.google.firebase.MESSAGING_EVENT intent's string extras
 * become the RemoteMessage data handed to onMessageReceived, on a worker thread as on a device; the
 * service then stops itself for that start.
 */
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

import kotlin.concurrent.thread

open class FirebaseMessagingService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val extras = intent?.extras
        if (intent?.action != "com.google.firebase.MESSAGING_EVENT" || extras == null) {
            stopSelf(startId)
            return START_NOT_STICKY
        }
        val data = extras.keySet().mapNotNull { key -> extras.getString(key)?.let { key to it } }.toMap()
        thread {
            onMessageReceived(RemoteMessage(data))
            stopSelf(startId)
        }
        return START_NOT_STICKY
    }

    open fun onMessageReceived(remoteMessage: RemoteMessage) {}

    /**
     * Never called here; Firebase calls it when a new token is issued.
     */
    open fun onNewToken(token: String) {}
}
