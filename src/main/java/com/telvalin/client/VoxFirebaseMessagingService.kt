/*
 * Turns each incoming push data message into a high-priority messaging notification that opens
 * MainActivity at the given channel or room, and stores each newly issued push token.
 * onMessageReceived reads the payload, creates the messages channel if it is missing, builds the
 * tap intent, optionally downloads the sender avatar through fetchAvatar, and posts a
 * MessagingStyle notification whose id comes from the channel id. onNewToken only writes the token
 * to SharedPreferences.
 */
package com.telvalin.client

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.Person
import androidx.core.graphics.drawable.IconCompat

import channels.NotificationChannels

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import java.net.HttpURLConnection
import java.net.URL

import setup.ChannelSetup

class VoxFirebaseMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        val data = remoteMessage.data

        val title = data["title"] ?: "Vox"
        // A payload without a body is dropped with no notification, while a missing title falls
        // back to a fixed string.
        val body = data["body"] ?: return

        // Missing or non-numeric ids become 0, e.g. channel_id "abc" gives 0L; is_dm counts as
        // true only for the exact string "true".
        val channelId = data["channel_id"]?.toLongOrNull() ?: 0L
        val roomId = data["room_id"]?.toLongOrNull() ?: 0L
        val isDm = data["is_dm"] == "true"
        val avatarUrl = data["avatar_url"]

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (NotificationChannels.findMessagesChannel(notificationManager) == null) {
            ChannelSetup.prepare()
            val channel = NotificationChannels.createMessagesChannel()
            NotificationChannels.configureMessagesChannel(channel)
            notificationManager.createNotificationChannel(channel)
        }

        val openActivityIntent = Intent(this, MainActivity::class.java).apply {
            // NEW_TASK is needed to start an activity from a service context; the extras hand the
            // channel, room and DM flag to MainActivity when the notification is tapped.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra("vox_channel_id", channelId)
            putExtra("vox_room_id", roomId)
            putExtra("vox_is_dm", isDm)
        }


        // The channel id serves as both PendingIntent request code and notification id, so a new
        // message on the same channel replaces that channel's notification and tap intent, while
        // different channels get separate notifications; every message with channel id 0 shares
        // one.
        val requestCode = channelId.toInt()

        val flags = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT

        val pendingIntent = PendingIntent.getActivity(this, requestCode, openActivityIntent, flags)

        // Загружаем аватарку отправителя (если есть) в Bitmap — для иконки в MessagingStyle
        val avatarBitmap: Bitmap? = if (!avatarUrl.isNullOrBlank()) fetchAvatar(avatarUrl) else null
        // fetchAvatar blocks for up to its 3-second connect and read timeouts; on any failure it
        // yields null and the sender is shown without an icon.
        val avatarIcon: IconCompat? = avatarBitmap?.let { IconCompat.createWithBitmap(it) }

        // Отправитель: имя из title, иконка — аватарка (может быть null).
        val sender = Person.Builder()
            .setName(title)
            .setIcon(avatarIcon)
            .setUri(null)
            .setKey(null)
            .setBot(false)
            .setImportant(false)
            .build()

        val messagingStyle = NotificationCompat.MessagingStyle(sender)
        val messages = messagingStyle.messages
        // The style starts with this single message, so each notification shows only the newest
        // message from the payload.
        messages.add(NotificationCompat.MessagingStyle.Message(body, System.currentTimeMillis(), sender))
        if (messages.size > 25) {
            messages.removeAt(0)
        }

        // Uses the same messages channel id ensured above; PRIORITY_HIGH matters only below API
        // 26, where channels do not set importance.
        val notification = NotificationCompat.Builder(this, NotificationChannels.MESSAGES_CHANNEL_ID).apply {
            setContentTitle(title)
            setContentText(body)
            setSmallIcon(R.drawable.ic_notification)
            setContentIntent(pendingIntent)
            setAutoCancel(true)
            setPriority(NotificationCompat.PRIORITY_HIGH)
            setStyle(messagingStyle)
        }.build()

        // A SecurityException from notify is logged and the notification dropped, so the message
        // handler does not crash.
        try {
            NotificationManagerCompat.from(this).notify(requestCode, notification)
        } catch (e: SecurityException) {
            android.util.Log.w("VoxPush", "Missing POST_NOTIFICATIONS permission, notification dropped", e)
        }
    }

    /**
     * Returns null on any exception, such as a malformed URL, an HTTP error status or a timeout;
     * decodeStream also returns null for data it cannot decode, and use closes the stream
     * afterwards.
     */
    private fun fetchAvatar(url: String): Bitmap? = try {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 3000
        conn.readTimeout = 3000
        conn.inputStream.use { stream ->
            BitmapFactory.decodeStream(stream)
        }
    } catch (e: Exception) {
        android.util.Log.w("VoxPush", "Avatar fetch failed", e)
        null
    }

    override fun onNewToken(token: String) {
        // Сохраняем новый FCM-токен в SharedPreferences под ключом "pending_fcm_token"
        val prefs = getSharedPreferences("vox_push", Context.MODE_PRIVATE)
        // apply writes in the background; each new token overwrites the previous one under the
        // same key.
        prefs.edit().putString("pending_fcm_token", token).apply()
    }
}
