/*
 * Posts simple workflow status notifications. showNotification first checks the notification
 * permission on Android 13 and later, then registers the shared channel through ensureChannel. It
 * then posts an auto-cancelling notification and swallows any error from posting.
 */
package com.seltetix.agent.service

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

/** 后台通知助手 */
object NotificationHelper {

    private const val CHANNEL_ID = "workflow_updates"
    private const val CHANNEL_NAME = "工作流通知"

    /**
     * This runs before every post; creating a channel with an existing ID updates its name and
     * description instead of adding a second channel.
     */
    fun ensureChannel(context: Context) {
        val channel = NotificationChannel(
            CHANNEL_ID, CHANNEL_NAME,
            NotificationManager.IMPORTANCE_DEFAULT,
        ).apply {
            description = "工作流任务状态变更通知"
        }
        val manager = context.getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(channel)
    }

    fun showNotification(context: Context, title: String, content: String) {
        // Without the permission, the notification is silently dropped and no permission request
        // is made.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                return
            }
        }
        ensureChannel(context)
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_warning)
            .setContentTitle(title)
            .setContentText(content)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setAutoCancel(true)
            .build()
        runCatching {
            // The ID is the current millisecond time truncated to Int, so each post usually gets a
            // new ID and notifications stack instead of replacing each other.
            NotificationManagerCompat.from(context).notify(System.currentTimeMillis().toInt(), notification)
        }
    }
}
