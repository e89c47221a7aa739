/*
 * Keeps the app in the foreground with an ongoing, low-importance notification that reopens
 * MainActivity when tapped. Callers use the companion's start() and stop(), which send START or
 * STOP intents. onStartCommand then either tears the service down or creates the channel and posts
 * the notification. Channel and notification text come from the language saved in shared
 * preferences at each start, so a later start shows the current choice.
 */
package com.quadevel.mvp.connection

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.quadevel.mvp.MainActivity
import com.quadevel.mvp.R
import com.quadevel.mvp.i18n.AppI18n
import com.quadevel.mvp.i18n.AppLanguage

class ConnectionService : Service() {

    companion object {
        private const val ACTION_START = "com.quadevel.mvp.connection.START"
        private const val ACTION_STOP = "com.quadevel.mvp.connection.STOP"
        private const val CHANNEL_ID = "remoteinput_connection"
        private const val NOTIFICATION_ID = 1001
        private const val PREFS_NAME = "remoteinput_prefs"
        private const val PREF_LANGUAGE = "language"

        /**
         * Because this uses startForegroundService, onStartCommand must call startForeground
         * promptly, which the START branch does.
         */
        fun start(context: Context) {
            val intent = Intent(context, ConnectionService::class.java).setAction(ACTION_START)
            ContextCompat.startForegroundService(context, intent)
        }

        fun stop(context: Context) {
            val intent = Intent(context, ConnectionService::class.java).setAction(ACTION_STOP)
            context.startService(intent)
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent, as delivered when a sticky service is recreated, is treated as START so
        // the notification is shown again.
        val action = intent?.action ?: ACTION_START
        if (action == ACTION_STOP) {
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
            return START_NOT_STICKY
        }
        // The channel must exist before startForeground posts to it. Creating it again on each
        // start only updates its name and description in the chosen language.
        ensureChannel()
        startForeground(NOTIFICATION_ID, buildNotification())
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY
    }

    private fun ensureChannel() {
        // Without a NotificationManager, channel creation is skipped.
        val manager = getSystemService(NotificationManager::class.java) ?: return
        val lang = resolveLanguage()
        val channel = NotificationChannel(
            CHANNEL_ID,
            AppI18n.text(
                lang,
                "RemoteInput 连接保活",
                "RemoteInput Connection Keepalive"
            ),
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = AppI18n.text(
                lang,
                "保持 RemoteInput 连接稳定",
                "Keep RemoteInput connection stable"
            )
            setShowBadge(false)
        }
        manager.createNotificationChannel(channel)
    }

    private fun buildNotification(): Notification {
        val lang = resolveLanguage()
        val openIntent = Intent(this, MainActivity::class.java).apply {
            // CLEAR_TOP with SINGLE_TOP brings back an existing MainActivity instead of stacking a
            // new one.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // Request code 0 with FLAG_UPDATE_CURRENT makes every build reuse one PendingIntent and
        // replace its contents. FLAG_IMMUTABLE stops others from filling in the intent.
        val pendingIntent = PendingIntent.getActivity(
            this,
            0,
            openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(
                AppI18n.text(
                    lang,
                    "RemoteInput 已连接",
                    "RemoteInput Connected"
                )
            )
            .setContentText(
                AppI18n.text(
                    lang,
                    "保持连接稳定，点击返回应用",
                    "Connection is kept alive. Tap to return to app"
                )
            )
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .build()
    }

    private fun resolveLanguage(): AppLanguage {
        val prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
        // A missing preference is passed to fromCode as null.
        return AppLanguage.fromCode(prefs.getString(PREF_LANGUAGE, null))
    }
}
