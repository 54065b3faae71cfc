/*
 * Keeps an active voice call running as a foreground service whose ongoing notification reopens
 * MainActivity, and holds a CPU wake lock while it runs. onCreate makes sure the call notification
 * channel exists before onStartCommand posts on it; onStartCommand picks the foreground-service
 * type by API level and takes the wake lock only once; onDestroy releases the lock and removes the
 * notification. Binding is not supported, since onBind returns null.
 */
package com.telvalin.client

import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.os.PowerManager

import androidx.core.content.ContextCompat

import channels.NotificationChannels

import foreground.ForegroundServices

import setup.ChannelSetup

class CallForegroundService : Service() {

    /**
     * Null until the first start command, then the same lock is kept across repeated starts until
     * onDestroy clears it.
     */
    private var wakeLock: PowerManager.WakeLock? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // Создаём канал для уведомления о звонке, если его ещё нет
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The channel is built only when the lookup finds none, so later creations of the service
        // reuse the existing channel.
        if (NotificationChannels.findCallChannel(nm) == null) {
            ChannelSetup.prepare()
            val channel = NotificationChannels.createCallChannel()
            NotificationChannels.configureCallChannel(channel)
            NotificationChannels.finishCallChannel(channel)
            nm.createNotificationChannel(channel)
        }
    }

override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // FLAG_IMMUTABLE is required for PendingIntents on API 31 and up; FLAG_UPDATE_CURRENT
        // reuses the one PendingIntent for request code 0 and refreshes its contents.
        val pendingFlags = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        val activityIntent = Intent(this, MainActivity::class.java).apply {
            // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity to the front instead of
            // stacking a new copy.
            setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        }
        val pendingIntent = PendingIntent.getActivity(this, 0, activityIntent, pendingFlags)

        val notification = NotificationChannels.callNotificationBuilder(this)
        .setContentTitle("Vox")
            .setContentText("Голосовой вызов активен")
            .setSmallIcon(R.drawable.ic_notification)
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .build()

        // Android 14+: тип SPECIAL_USE, а MICROPHONE добавляется только при выданном RECORD_AUDIO.
        when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE -> {
                val hasRecordAudio = ContextCompat.checkSelfPermission(
                    this, android.Manifest.permission.RECORD_AUDIO
                ) == android.content.pm.PackageManager.PERMISSION_GRANTED
                // On API 34 and up, starting with the microphone type without RECORD_AUDIO granted
                // throws a SecurityException, so the permission check decides the type.
                val type = if (hasRecordAudio) {
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE or
                            ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
                } else {
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
                }
                ForegroundServices.startWithType(this, notification, type)
            }
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q -> {
                ForegroundServices.start(this, notification)
            }
            else -> {
                // Before Q no service type is passed.
                startForeground(ForegroundServices.NOTIFICATION_ID, notification)
            }
        }

        // Вешаем PARTIAL_WAKE_LOCK на уровне CPU, чтобы процессор не уходил в deep sleep
        if (wakeLock == null) {
            // The lock is created only while the field is null, so repeated start commands do not
            // stack locks.
            val pm = getSystemService(POWER_SERVICE) as PowerManager
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Vox:CallWakeLock").apply {
                // Not reference-counted, so one release frees it; the timeout of 2 * 60 * 60 *
                // 1000 = 7,200,000 ms lets it lapse on its own even if onDestroy never runs.
                setReferenceCounted(false)
                acquire(2 * 60 * 60 * 1000L) // максимум 2 часа
            }
        }

        // START_STICKY asks the system to recreate the service after it is killed, calling
        // onStartCommand again possibly with a null intent; the intent is never read here.
        return START_STICKY
    }

    override fun onDestroy() {
        wakeLock?.let {
            // Checking isHeld first skips the release when the two-hour timeout has already let
            // the lock go.
            if (it.isHeld) it.release()
        }
        wakeLock = null
        stopForeground(STOP_FOREGROUND_REMOVE)
        super.onDestroy()
    }
}
