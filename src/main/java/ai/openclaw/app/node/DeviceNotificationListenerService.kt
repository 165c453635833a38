package ai.openclaw.app.node

import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.service.notification.NotificationListenerService

/** The notification listener the user can enable in Android's settings for this app. */
class DeviceNotificationListenerService : NotificationListenerService() {
  companion object {
    fun isAccessEnabled(context: Context): Boolean =
      context.getSystemService(NotificationManager::class.java)
        ?.isNotificationListenerAccessGranted(ComponentName(context, DeviceNotificationListenerService::class.java)) == true
  }
}
