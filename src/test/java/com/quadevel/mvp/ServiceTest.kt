/*
 * Checks the keep-alive notification shown while connected. With Chinese saved before start, its
 * title, text and channel name are in Chinese, it is marked ongoing, its tap intent opens
 * MainActivity, and it disappears after exitConnection.
 */
package com.quadevel.mvp

import android.app.Notification
import android.app.NotificationManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ServiceTest : AppTest() {
    @Test
    fun theKeepAliveNotificationShowsInTheChosenLanguageOpensTheAppAndGoesOnStop() {
        // commit writes synchronously, so the language is stored before connected() starts the
        // model.
        prefs.edit().putString(MainViewModel.PREF_LANGUAGE, "zh").commit()
        val vm = connected()
        val notification = notifications().single()
        assertTrue(notification.extras.getString(Notification.EXTRA_TITLE)!!.endsWith(" 已连接"))
        assertEquals("保持连接稳定，点击返回应用", notification.extras.getString(Notification.EXTRA_TEXT))
        // FLAG_ONGOING_EVENT marks the notification as ongoing.
        assertTrue(notification.flags and Notification.FLAG_ONGOING_EVENT != 0)
        val channel = app.getSystemService(NotificationManager::class.java)!!.getNotificationChannel(notification.channelId)
        assertTrue(channel.name.endsWith(" 连接保活"))
        assertEquals(MainActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)

        vm.exitConnection()
        waitFor { notifications().isEmpty() }
    }
}
