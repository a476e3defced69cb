package com.welmerio.ga

import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification

/** 通知监听: 连接期间挂在 [instance], 把回调转给 [NativeNotifTrigger]. */
class NotifService : NotificationListenerService() {
    companion object {
        @Volatile var instance: NotifService? = null
    }

    fun snapshotActiveNotifications(): List<StatusBarNotification> = activeNotifications?.toList().orEmpty()

    override fun onListenerConnected() {
        super.onListenerConnected()
        instance = this
        NativeNotifTrigger.onListenerConnected(this, snapshotActiveNotifications())
    }

    override fun onListenerDisconnected() {
        if (instance === this) instance = null
        super.onListenerDisconnected()
    }

    override fun onNotificationPosted(sbn: StatusBarNotification) =
        NativeNotifTrigger.onNotificationPosted(this, sbn)

    override fun onNotificationRemoved(sbn: StatusBarNotification) =
        NativeNotifTrigger.onNotificationRemoved(this, sbn)

    override fun onDestroy() {
        if (instance === this) instance = null
        super.onDestroy()
    }
}
