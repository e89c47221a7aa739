/*
 * Posts the reconnect-attempt notification, titled in the language stored in the preferences file
 * named by MainViewModel.PREFS_NAME; tapping it brings MainActivity to the front. Each call
 * creates the channel and builds a fresh PendingIntent before posting. The notification id is
 * fixed, so each attempt replaces the last notice instead of adding another.
 */
package com.quadevel.mvp

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.quadevel.mvp.i18n.AppI18n
import com.quadevel.mvp.i18n.AppLanguage

object NotificationHelper {
    private const val CHANNEL_ID = "reconnect_attempts"
    private const val NOTIFICATION_ID = 1002

    /**
     * Tells of reconnect attempt [attempt] and its reason, in the language kept in the app's
     * preferences; tapping it opens MainActivity.
     */
    fun notifyReconnectAttempt(context: Context, attempt: Int, reason: String) {
        // Returns without posting if the system gives no NotificationManager.
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        val prefs = context.getSharedPreferences(MainViewModel.PREFS_NAME, Context.MODE_PRIVATE)
        val lang = AppLanguage.fromCode(prefs.getString(MainViewModel.PREF_LANGUAGE, null))
        // Creating a channel whose id already exists does not add a second one; Android only
        // updates its name, so the channel name follows the current language.
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                AppI18n.text(lang, "重连提醒", "Reconnect alerts"),
                NotificationManager.IMPORTANCE_DEFAULT
            )
        )
        val openIntent = Intent(context, MainActivity::class.java).apply {
            // With CLEAR_TOP and SINGLE_TOP, a MainActivity already on top is reused and gets this
            // intent through onNewIntent instead of being created again.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // Request code 0 with FLAG_UPDATE_CURRENT makes every call reuse one PendingIntent.
        // Android 12 and later require the mutability flag.
        val pendingIntent = PendingIntent.getActivity(
            context,
            0,
            openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(AppI18n.text(lang, "正在重连电脑（第 $attempt 次）", "Reconnecting to desktop (attempt $attempt)"))
            .setContentText(reason)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .build()
        // With the fixed id 1002, attempt 3's notice replaces attempt 2's, so at most one
        // reconnect notice shows.
        manager.notify(NOTIFICATION_ID, notification)
    }
}
