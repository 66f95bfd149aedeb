/*
 * Builds the notifications for a running V2RayServiceManager connection. showNotification puts the
 * service in the foreground and keeps its builder in mBuilder. updateNotification rewrites that
 * builder's text under the same id 1, and cancelNotification drops the foreground state and clears
 * mBuilder and mSubscription. showDisconnectedNotification posts a separate auto-cancelling alert
 * under id 1001 on its own high-importance channel.
 */
package com.valtavo.esgard.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import com.valtavo.esgard.R
import com.valtavo.esgard.ui.SplashActivity
import com.valtavo.esgard.util.AppConfig
import com.valtavo.esgard.utils.FileManager

/**
 * Does nothing when no service is attached. Otherwise it adds a stop action, plus a change-server
 * action when the stored "isChangeServer" flag is true, and then starts the service in the
 * foreground.
 */
fun V2RayServiceManager.showNotification() {
    val service = serviceControl?.service ?: return
    val startMainIntent = Intent(service, SplashActivity::class.java)
    startMainIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
    val contentPendingIntent =
        PendingIntent.getActivity(service, 0, startMainIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

    // The stop action is a broadcast limited to this app's package, so only a receiver inside this
    // app can get it.
    val stopV2RayIntent = Intent(AppConfig.BROADCAST_ACTION_SERVICE)
    stopV2RayIntent.`package` = "com.valtavo.esgard"
    // Stop request handled by the service broadcast receiver
    stopV2RayIntent.putExtra("key", AppConfig.MSG_STATE_STOP)
    val stopV2RayPendingIntent =
        PendingIntent.getBroadcast(service, 1, stopV2RayIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

    val startChangeServerIntent = Intent(service, Class.forName("com.valtavo.esgard.ui.ChangeServerActivity"))
    startChangeServerIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
    val changeServerPendingIntent =
        PendingIntent.getActivity(service, 2005, startChangeServerIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)


 // Channels exist only from API 26 on. Older platforms get an empty id, which NotificationCompat
 // does not use there.
 val channelId = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
    createNotificationChannel()
} else {
    ""
}
    mBuilder = NotificationCompat.Builder(service, channelId)
            .setSmallIcon(R.drawable.icon)
            .setContentTitle(service.getString(R.string.notification_connected_title))
            .setContentText(service.getString(R.string.notification_connected_content) + " " + currentConfig?.remarks
                ?.replace(Regex("_[a-zA-Z]{2}$"), "")
                ?.replace(",", ""))
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setOngoing(true)
            .setShowWhen(false)
            .setOnlyAlertOnce(true)
            .setContentIntent(contentPendingIntent)

    mBuilder!!.addAction(
        R.drawable.icon,
        service.getString(R.string.notification_action_stop_v2ray),
        stopV2RayPendingIntent
    )
    if (FileManager.getBoolean("isChangeServer")) {
        mBuilder!!.addAction(
            R.drawable.icon,
            service.getString(R.string.change_server),
            changeServerPendingIntent
        )
    }

    // updateNotification posts under the same id 1, so later updates replace this notification
    // instead of adding a second one.
    service.startForeground(1, mBuilder?.build())
}

fun V2RayServiceManager.createNotificationChannel(): String {
    val channelId = "ESGARD_VPN"

    val channelName = "Esgard Background Service"

    val chan = NotificationChannel(
        channelId,
        channelName, NotificationManager.IMPORTANCE_LOW
    )
    chan.lightColor = Color.DKGRAY
    chan.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
    getNotificationManager()?.createNotificationChannel(chan)
    return channelId
}

/**
 * stopTimer runs before the service check, so the timer stops even when no service is attached.
 */
fun V2RayServiceManager.cancelNotification() {
    stopTimer()

    val service = serviceControl?.service ?: return
    try {
        service.stopForeground(true)
    } catch (e: Exception) {
        Log.e("V2RayServiceManager", "Error stopping foreground service", e)
    }
    // With mBuilder cleared, the next updateNotification call builds a fresh builder, which has no
    // action buttons.
    mBuilder = null
    mSubscription?.unsubscribe()
    mSubscription = null
}

/**
 * Returns silently when there is no service or no manager. Otherwise it reposts under id 1 with
 * contentText as both the short and the expanded text.
 */
fun V2RayServiceManager.updateNotification(contentText: String) {
    val service = serviceControl?.service ?: return
    val notificationManager = getNotificationManager() ?: return

    if (mBuilder == null) {
        val channelId =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                createNotificationChannel()
            } else ""

        val startMainIntent = Intent(service, SplashActivity::class.java)
        startMainIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        val contentPendingIntent =
            PendingIntent.getActivity(service, 0, startMainIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

        mBuilder = NotificationCompat.Builder(service, channelId)
            .setSmallIcon(R.drawable.icon)
            .setContentTitle(service.getString(R.string.notification_connected_title))
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setOngoing(true)
            .setShowWhen(false)
            .setOnlyAlertOnce(true)
            .setContentIntent(contentPendingIntent)
    }

    mBuilder?.setContentText(contentText)
    mBuilder?.setStyle(NotificationCompat.BigTextStyle().bigText(contentText))
    val notification = mBuilder?.build()
    if (notification != null) {
        notificationManager.notify(1, notification)
    } else {
        Log.e("V2RayServiceManager", "Failed to build notification")
    }
}

/**
 * Caches the system NotificationManager the first time it is fetched. While no service is attached
 * it returns null and caches nothing.
 */
fun V2RayServiceManager.getNotificationManager(): NotificationManager? {
    if (mNotificationManager == null) {
        val service = serviceControl?.service ?: return null
        mNotificationManager = service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    }
    return mNotificationManager
}

/**
 * Picks the title and text by type: both "config-dead" types share a title, "time-end" has its own
 * title, and any other type uses the plain disconnected string for both.
 */
fun V2RayServiceManager.showDisconnectedNotification(service: Service, type: String) {
    try {
    val notificationManager = service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    val intent = Intent(service, SplashActivity::class.java)
    intent.apply {
        flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        if (type == "config-dead" || type == "config-dead-optional") {
            val timer = FileManager.getInt("timer")
            // A null counter returns from the whole function, because the return passes through
            // the inline apply, so nothing is posted. With a timer of 100, a counter of 59 is
            // under 60 and adds "restart", but a counter of 60 does not.
            val counter = counterLiveData.value ?: return
            // Offer a restart when less than 3/5 of the timer has elapsed
            if (counter < timer*3/5) intent.putExtra("restart", true)
        }
    }

    // This uses request code 0 and the same SplashActivity target as the connected notification,
    // so it resolves to the same PendingIntent. FLAG_UPDATE_CURRENT then replaces that
    // PendingIntent's extras with these ones, which either add or drop "restart".
    val pendingIntent = PendingIntent.getActivity(
        service,
        0,
        intent,
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    )

    val title = when(type) {
        "config-dead" -> R.string.notification_config_dead_title
        "config-dead-optional" -> R.string.notification_config_dead_title
        "time-end" -> R.string.notification_disconnected_title
        else -> R.string.notification_disconnected
    }
    val content = when(type) {
        "config-dead" -> R.string.notification_config_dead
        "config-dead-optional" -> R.string.notification_config_dead_optional
        else -> R.string.notification_disconnected
    }

    val notification = NotificationCompat.Builder(
        service,
        createDisconnectNotificationChannel(service)
    )
        .setContentTitle(service.getString(title))
        .setContentText(service.getString(content))
        .setSmallIcon(R.drawable.icon)
        .setContentIntent(pendingIntent)
        .setAutoCancel(true)
        .setPriority(NotificationCompat.PRIORITY_HIGH)
        .build()

    // Because 1001 is not the foreground id 1, this alert stays after the connected notification
    // is removed.
    notificationManager.notify(1001, notification)
    } catch (e: Exception) {
    }



}

/**
 * Registers the channel only on API 26 and later, but returns its id in every case. Registering
 * the same id again does not create a second channel.
 */
fun V2RayServiceManager.createDisconnectNotificationChannel(service: Service): String {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        val channelId = "disconnect_channel"
        val channelName = "Disconnection Notifications"
        val importance = NotificationManager.IMPORTANCE_HIGH

        val channel = NotificationChannel(channelId, channelName, importance).apply {
            description = "Shows when server gets disconnected"
            enableLights(true)
            lightColor = Color.RED
        }

        val notificationManager = service.getSystemService(NotificationManager::class.java)
        notificationManager.createNotificationChannel(channel)
    }
    return "disconnect_channel"
}
