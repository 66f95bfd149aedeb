/*
 * Turns incoming Firebase Cloud Messaging messages into system notifications that open a link.
 * Only messages whose data carries a non-empty "url" are shown. Tapping the notification opens
 * that url with ACTION_VIEW through a one-shot, immutable PendingIntent on the "esgard_vpn"
 * channel.
 */
package com.valtavo.esgard.ui

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.valtavo.esgard.R

class MyFirebaseMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        // Title and body each take the notification payload first, then the data map, then a
        // default.
        val title = remoteMessage.notification?.title
            ?: remoteMessage.data["title"]
            ?: "Esgard VPN"

        val body = remoteMessage.notification?.body
            ?: remoteMessage.data["body"]
            ?: ""

        val url = remoteMessage.data["url"]

        // Messages with no url, or an empty one, produce no notification.
        if (!url.isNullOrEmpty()) {
            sendNotificationWithUrl(title, body, url)
        }
    }

    private fun sendNotificationWithUrl(title: String, body: String, url: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }

        // The current time cast to Int serves as the request code, so each notification gets its
        // own PendingIntent even when the url repeats.
        val pendingIntent = PendingIntent.getActivity(
            this,
            System.currentTimeMillis().toInt(),
            intent,
            PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE
        )

        val notificationBuilder = NotificationCompat.Builder(this, "esgard_vpn")
            .setSmallIcon(R.drawable.icon)
            .setContentTitle(title)
            .setContentText(body)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Required for Android 8.0+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // This runs on every message. Creating a channel whose id already exists leaves that
            // channel's importance unchanged.
            val channel = NotificationChannel(
                "esgard_vpn",
                "VPN Notifications",
                NotificationManager.IMPORTANCE_DEFAULT
            )
            notificationManager.createNotificationChannel(channel)
        }

        // The time-based id makes each message a new notification rather than replacing the
        // previous one.
        notificationManager.notify(System.currentTimeMillis().toInt(), notificationBuilder.build())
    }

    override fun onNewToken(token: String) {
    }
}
