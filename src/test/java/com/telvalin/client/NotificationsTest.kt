/*
 * Robolectric tests of pushes, notifications and the call service. A push enters through deliver,
 * which starts VoxFirebaseMessagingService with a MESSAGING_EVENT intent; its
 * FirebaseMessagingService base class hands the string extras to onMessageReceived on a worker
 * thread and then stops itself, so deliver polls for that stop. The other tests check the message
 * channel and content, where a tap leads, the foreground call notification with its wake lock, and
 * that channels already present are kept.
 */
package com.telvalin.client

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ServiceInfo

import androidx.core.app.NotificationCompat

import channels.NotificationChannels

import com.google.firebase.messaging.FirebaseMessaging
import com.sun.net.httpserver.HttpServer

import java.io.File
import java.net.InetSocketAddress

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager

@RunWith(RobolectricTestRunner::class)
class NotificationsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val manager get() = app.getSystemService(NotificationManager::class.java)!!

    /** Delivers a push as Google Play services does and waits until the service has handled it. */
    private fun deliver(vararg data: Pair<String, String>) {
        // The action must be MESSAGING_EVENT and there must be extras, or the service stops
        // without handling anything.
        val intent = Intent("com.google.firebase.MESSAGING_EVENT").setClass(app, VoxFirebaseMessagingService::class.java)
        data.forEach { (key, value) -> intent.putExtra(key, value) }
        val service = Robolectric.buildService(VoxFirebaseMessagingService::class.java, intent).create().startCommand(0, 1).get()
        // Polls every 10 ms for up to 10 s, because handling runs on another thread; on timeout,
        // check fails the test.
        val deadline = System.currentTimeMillis() + 10_000
        while (!shadowOf(service).isStoppedBySelf) {
            check(System.currentTimeMillis() < deadline) { "message not handled" }
            Thread.sleep(10)
        }
    }

    private fun Notification.text(key: String) = extras.getCharSequence(key).toString()

    @Test
    fun pushTokensAreStored() {
        launch()
        // After launch, push_token holds exactly the token FirebaseMessaging hands out in this
        // process.
        assertEquals(FirebaseMessaging.getInstance().getToken().result, pushPrefs().getString("push_token", null))
        // A refreshed token is kept apart, under pending_fcm_token.
        Robolectric.setupService(VoxFirebaseMessagingService::class.java).onNewToken("token-2")
        assertEquals("token-2", pushPrefs().getString("pending_fcm_token", null))
    }

    @Test
    fun messageShowsAMessagingNotificationWhoseTapOpensTheRoom() {
        // The app's notification icon serves as a real PNG for the avatar download.
        val png = File("src/main/res/drawable/ic_notification.png").readBytes()
        var requests = 0
        // Port 0 lets the system pick a free port, which the avatar URL then reads back.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/avatar.png") { exchange ->
            requests++
            exchange.sendResponseHeaders(200, png.size.toLong())
            exchange.responseBody.use { it.write(png) }
        }
        server.start()
        try {
            deliver("title" to "Анна", "body" to "Привет", "channel_id" to "7", "room_id" to "3", "is_dm" to "true",
                "avatar_url" to "http://127.0.0.1:${server.address.port}/avatar.png")
        } finally {
            // Stopped in finally, so a failed delivery does not leave the server running.
            server.stop(0)
        }
        // One request: the avatar was fetched once for the message.
        assertEquals(1, requests)
        // The notification id is the numeric channel_id, 7 here.
        val notification = shadowOf(manager).getNotification(7)
        assertEquals(NotificationChannels.MESSAGES_CHANNEL_ID, notification.channelId)
        assertNotNull(manager.getNotificationChannel(NotificationChannels.MESSAGES_CHANNEL_ID))
        // !! fails the test when the notification uses no MessagingStyle.
        val style = NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(notification)!!
        assertEquals("Привет", style.messages.single().text.toString())
        assertEquals("Анна", style.user.name.toString())
        // The downloaded avatar became the sender's icon.
        assertNotNull(style.user.icon)

        val tap = shadowOf(notification.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        // Starting MainActivity from that intent, as a tap does, caches the string extras as
        // numbers and a boolean: 7, 3 and true.
        Robolectric.buildActivity(MainActivity::class.java, tap).setup()
        assertEquals(7L, pushPrefs().getLong("pending_channel_id", 0))
        assertEquals(3L, pushPrefs().getLong("pending_room_id", 0))
        assertTrue(pushPrefs().getBoolean("pending_is_dm", false))
    }

    @Test
    fun messageFallbacksAndReplacement() {
        deliver("title" to "Анна")
        assertTrue(shadowOf(manager).allNotifications.isEmpty())

        deliver("title" to "Анна", "body" to "первое", "channel_id" to "9")
        // Same channel id, same notification id, so the second message replaces the first.
        deliver("title" to "Анна", "body" to "второе", "channel_id" to "9")
        assertEquals("второе", shadowOf(manager).getNotification(9).text(Notification.EXTRA_TEXT))

        // With no title and a non-numeric channel_id, the notification gets id 0 and a default
        // title, and its tap carries 0 for channel and room.
        deliver("body" to "без имени", "channel_id" to "abc")
        val fallback = shadowOf(manager).getNotification(0)
        assertEquals("Vox", fallback.text(Notification.EXTRA_TITLE))
        val tap = shadowOf(fallback.contentIntent).savedIntent
        assertEquals(0L, tap.getLongExtra("vox_channel_id", -1))
        assertEquals(0L, tap.getLongExtra("vox_room_id", -1))
        assertEquals(2, shadowOf(manager).allNotifications.size)
    }

    @Test
    fun callServiceHoldsOneWakeLockInTheForegroundUntilDestroyed() {
        // The first start puts the service in the foreground with an ongoing call-channel
        // notification under 1001.
        val controller = Robolectric.buildService(CallForegroundService::class.java).create().startCommand(0, 1)
        val service = controller.get()
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals(1001, shadowOf(service).lastForegroundNotificationId)
        assertEquals(NotificationChannels.CALL_CHANNEL_ID, notification.channelId)
        assertTrue(notification.flags and Notification.FLAG_ONGOING_EVENT != 0)
        // With RECORD_AUDIO not granted, only the special-use type is set.
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE, service.foregroundServiceType)
        val lock = ShadowPowerManager.getLatestWakeLock()

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Once RECORD_AUDIO is granted, a second start adds the microphone type.
        controller.startCommand(0, 2)
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE,
            service.foregroundServiceType)
        // The second start reuses the same wake lock and leaves it held once, not twice.
        assertSame(lock, ShadowPowerManager.getLatestWakeLock())
        assertEquals(1, shadowOf(lock).timesHeld)
        assertTrue(lock.isHeld)

        // Destroying the service releases the lock and removes the foreground notification.
        controller.destroy()
        assertFalse(lock.isHeld)
        assertTrue(shadowOf(service).notificationShouldRemoved)
    }

    @Test
    fun existingChannelsAreLeftAsTheyAre() {
        // Both ids are registered first with other names and importances.
        manager.createNotificationChannel(
            NotificationChannel(NotificationChannels.CALL_CHANNEL_ID, "Мой звонок", NotificationManager.IMPORTANCE_HIGH))
        manager.createNotificationChannel(
            NotificationChannel(NotificationChannels.MESSAGES_CHANNEL_ID, "Мои сообщения", NotificationManager.IMPORTANCE_LOW))
        // Creating the call service and delivering a push both reach the channel setup.
        Robolectric.buildService(CallForegroundService::class.java).create()
        deliver("body" to "Привет")
        // The names are unchanged, so a channel found by id is not rebuilt.
        assertEquals("Мой звонок", manager.getNotificationChannel(NotificationChannels.CALL_CHANNEL_ID).name)
        assertEquals("Мои сообщения", manager.getNotificationChannel(NotificationChannels.MESSAGES_CHANNEL_ID).name)
    }
}
