/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessaging: on a device the token comes from Google
 * Play services, which no machine here has. Only the members the app calls. The token is one random
 * id, made once and kept for the life of the process.
 */
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

import java.util.UUID

class FirebaseMessaging private constructor() {
    private val installToken = UUID.randomUUID().toString()

    /**
     * This task is already complete; Firebase's own getToken task completes asynchronously.
     */
    fun getToken(): Task<String> = Tasks.forResult(installToken)

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance() = instance
    }
}
