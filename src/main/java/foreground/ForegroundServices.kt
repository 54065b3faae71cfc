/*
 * Wraps startForeground with one fixed id, so a later call for the same service replaces its
 * notification and foreground types; NotificationsTest reads 1001 back.
 */
package foreground

import android.app.Notification
import android.app.Service
import android.content.pm.ServiceInfo

/** Puts a service in the foreground under notification id 1001. */
object ForegroundServices {
    const val NOTIFICATION_ID = 1001

    fun startWithType(service: Service, notification: Notification, type: Int) {
        service.startForeground(NOTIFICATION_ID, notification, type)
    }

    // Android 10 to 13: the types the manifest declares.
    fun start(service: Service, notification: Notification) {
        service.startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MANIFEST)
    }
}
