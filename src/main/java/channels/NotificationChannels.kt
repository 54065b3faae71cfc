/*
 * Keeps the call and message channel ids and splits each channel's setup into steps: find it by
 * id, create it, configure it and, for calls, silence it, plus a builder preset for call
 * notifications. NotificationsTest shows that a channel already registered keeps its own name.
 */
package channels

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context

import androidx.core.app.NotificationCompat

/** The app's two notification channels: the ongoing voice call and incoming messages. */
object NotificationChannels {
    /**
     * The system keys a channel's user settings on its id, so changing an id makes a new channel
     * beside the old one.
     */
    const val CALL_CHANNEL_ID = "vox_call_channel"
    const val MESSAGES_CHANNEL_ID = "vox_messages_channel"

    fun findCallChannel(nm: NotificationManager): NotificationChannel? = nm.getNotificationChannel(CALL_CHANNEL_ID)

    // Low importance: the call notification is shown without sound.
    fun createCallChannel() = NotificationChannel(CALL_CHANNEL_ID, "Голосовые вызовы", NotificationManager.IMPORTANCE_LOW)

    fun configureCallChannel(channel: NotificationChannel) {
        channel.description = "Уведомление об активном голосовом вызове"
        channel.setShowBadge(false)
    }

    fun finishCallChannel(channel: NotificationChannel) {
        // No sound URI and no audio attributes, on top of the low importance.
        channel.setSound(null, null)
        channel.enableVibration(false)
    }

    /**
     * Presets only the channel, the call category and low priority; icon and text are left to the
     * caller.
     */
    fun callNotificationBuilder(context: Context): NotificationCompat.Builder =
        NotificationCompat.Builder(context, CALL_CHANNEL_ID)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_LOW)

    fun findMessagesChannel(nm: NotificationManager): NotificationChannel? = nm.getNotificationChannel(MESSAGES_CHANNEL_ID)

    /**
     * High importance lets message notifications make sound and show as heads-up.
     */
    fun createMessagesChannel() = NotificationChannel(MESSAGES_CHANNEL_ID, "Сообщения", NotificationManager.IMPORTANCE_HIGH)

    fun configureMessagesChannel(channel: NotificationChannel) {
        channel.description = "Новые сообщения в комнатах и личных чатах"
        channel.enableVibration(true)
    }
}
