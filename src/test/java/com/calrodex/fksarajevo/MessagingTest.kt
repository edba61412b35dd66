/*
 * Tests of FBMessagingService. push builds a data message whose "single_news" field holds one news
 * item as JSON, creates the service with Robolectric and hands the message to onMessageReceived.
 * The tests then read the notifications posted to the shadow NotificationManager. They check that
 * a new ba item opens NewsActivity with its id, and that repeats, other regions, other
 * notification types and switched-off notifications post nothing, unless the user has been
 * inactive for days.
 */
package com.calrodex.fksarajevo

import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import com.calrodex.fksarajevo.activities.NewsActivity
import com.calrodex.fksarajevo.helpers.SettingsManager
import com.calrodex.fksarajevo.services.FBMessagingService
import com.google.firebase.messaging.RemoteMessage
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(NewsServerRunner::class)
class MessagingTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val manager get() = app.getSystemService(NotificationManager::class.java)
    private val notifications get() = shadowOf(manager).allNotifications

    private fun push(id: Long, region: String = "ba", type: String? = null) {
        val json = """{"id":$id,"title":"Vijest $id","source":"klix","region":"$region",""" +
            """"link":"http://newsapp.example/vijest/$id","date":${System.currentTimeMillis()},"image":"","text":"Tekst","video":"","simpleComments":[]}"""
        val bundle = Bundle().apply { putString("single_news", json); type?.let { putString("notification_type", it) } }
        // A new service instance is created for every push. sameNewsAgainPostsNothing can
        // therefore only pass if seen ids are kept outside the service instance.
        Robolectric.buildService(FBMessagingService::class.java).create().get().onMessageReceived(RemoteMessage(bundle))
    }

    @Test
    fun pushPostsNotificationOpeningTheNews() {
        push(5)
        val intent = shadowOf(notifications.single().contentIntent).savedIntent
        assertEquals(NewsActivity::class.java.name, intent.component!!.className)
        assertEquals(5L, intent.getLongExtra("single_news_id", -1))
    }

    @Test
    fun sameNewsAgainPostsNothing() {
        push(5)
        // Cancelling clears the first notification, so an empty list afterwards shows that the
        // second push posted nothing.
        manager.cancelAll()
        push(5)
        assertTrue(notifications.isEmpty())
    }

    @Test
    fun otherRegionPostsNothing() {
        push(5, region = "hr")
        assertTrue(notifications.isEmpty())
    }

    @Test
    fun otherTypePostsNothing() {
        push(5, type = "com.example.other")
        assertTrue(notifications.isEmpty())
    }

    @Test
    fun notificationsOffAndRecentlyActivePostsNothing() {
        SettingsManager.setShowNotifications(app, false)
        SettingsManager.setLastActive(app)
        push(5)
        assertTrue(notifications.isEmpty())
    }

    @Test
    fun notificationsOffButInactiveForDaysPostsOne() {
        SettingsManager.setShowNotifications(app, false)
        app.getSharedPreferences("com.calrodex.fksarajevo", Context.MODE_PRIVATE).edit()
            .putLong("last_active", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(8)).commit()
        push(5)
        assertEquals(1, notifications.size)
        assertTrue(SettingsManager.getLastActive(app) > System.currentTimeMillis() - 60000)
    }
}
