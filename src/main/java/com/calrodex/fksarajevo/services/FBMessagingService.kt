/*
 * Receives Firebase Cloud Messaging data messages, reads a news item from the JSON in the
 * "single_news" field, and posts a notification that opens NewsActivity for it. onMessageReceived
 * filters by region and notification type and records the id in SettingsManager's archive so each
 * id notifies once. It then shows the notification if notifications are enabled, or if the
 * last-active time is over seven days old. showNotification builds the intent, sound URI and
 * channel, then posts using the news id as the notification id, so a repeated id replaces the
 * earlier notification.
 */
package com.calrodex.fksarajevo.services

import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ContentResolver
import android.content.Intent
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.calrodex.fksarajevo.App
import com.calrodex.fksarajevo.BaseActivity
import com.calrodex.fksarajevo.R
import com.calrodex.fksarajevo.activities.NewsActivity
import com.calrodex.fksarajevo.helpers.Constants
import com.calrodex.fksarajevo.helpers.SettingsManager
import com.calrodex.fksarajevo.helpers.Utils
import com.calrodex.fksarajevo.models.News
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.GsonBuilder
import java.util.Date
import java.util.concurrent.TimeUnit

class FBMessagingService : FirebaseMessagingService() {

    @SuppressLint("UnspecifiedImmutableFlag")
    fun showNotification(news: News) {

        Utils.log(TAG, news.title.toString())

        // NEW_TASK is required to start an activity from a service context, and CLEAR_TASK makes
        // NewsActivity the root of a fresh task.
        val intent = Intent(this, NewsActivity::class.java).addFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK
                or Intent.FLAG_ACTIVITY_CLEAR_TASK
        ).putExtra(BaseActivity.NEWS_ID, news.id)

        // The news id is the request code. PendingIntents that differ only in extras count as the
        // same, so a different request code keeps each news id's extra apart.
        val notificationId = news.id!!.toInt()

        // Above API 30 the intent is marked immutable; on older versions FLAG_ONE_SHOT lets it be
        // sent only once.
        val pendingIntent = when {
            Build.VERSION.SDK_INT > Build.VERSION_CODES.R -> {
                PendingIntent.getActivity(this, notificationId, intent, PendingIntent.FLAG_IMMUTABLE)
            }
            else -> {
                PendingIntent.getActivity(this, notificationId, intent, PendingIntent.FLAG_ONE_SHOT)
            }
        }

        val channelId = getString(R.string.default_notification_channel_id)

        val defaultSoundUri = Uri.parse(
            ContentResolver.SCHEME_ANDROID_RESOURCE
                    + "://"
                    + packageName
                    + "/"
                    + R.raw.notification_sound_ch3
        )

        val notificationBuilder =
            NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.ic_notifications_icon)
                .setColor(ContextCompat.getColor(this, R.color.main_color))
                .setContentTitle((application as App).getDisplaySource(news.source))
                .setContentText(news.title)
                .setStyle(NotificationCompat.BigTextStyle())
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent)

        val notificationManager =
            getSystemService(NOTIFICATION_SERVICE) as NotificationManager

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Once a channel with this id exists, creating it again leaves its existing sound and
            // importance unchanged.
            val channel = NotificationChannel(
                channelId,
                getString(R.string.app_name),
                NotificationManager.IMPORTANCE_DEFAULT
            )
            channel.setSound(
                defaultSoundUri,
                AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build()
            )
            notificationManager.createNotificationChannel(channel)
        }

        // Exceptions from notify are reported to Crashlytics and logged, so a failure here does
        // not crash the service.
        try {
            notificationManager.notify(notificationId, notificationBuilder.build())
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
            e.printStackTrace()
        }
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Utils.log(TAG, "From: " + remoteMessage.from)

        Utils.log(TAG, "Message data payload: " + remoteMessage.data)

        val singleNews = remoteMessage.data[SINGLE_NEWS]

        // A message without a type defaults to API_APP_ID, so it passes the type check below.
        val notificationType = remoteMessage.data[NOTIFICATION_TYPE] ?: Constants.API_APP_ID

        Utils.log(TAG, "singleNews $singleNews")
        Utils.log(TAG, "notificationType $notificationType")

        if (singleNews != null) {
            val gson = GsonBuilder().registerTypeAdapter(
                Date::class.java,
                ServiceGenerator.JsonDateTypeAdapter()
            ).create()

            // Dates in the payload are parsed with the same adapter ServiceGenerator provides, and
            // a null result is skipped below.
            val news = gson.fromJson(singleNews, News::class.java)

            if (news != null) {

                if (Constants.API_REGION != news.region) {
                    Utils.log(TAG, "not my region")
                    return
                }
                if (Constants.API_APP_ID != notificationType) {
                    Utils.log(TAG, "not my type")
                    return
                }
                // A false result is treated as already seen, which keeps a resent message with the
                // same id from notifying again.
                if (!SettingsManager.addToArchive(this, news.id!!)) {
                    Utils.log(TAG, "already read")
                    return
                }

                if (SettingsManager.shouldShowNotifications(this)) {
                    showNotification(news)
                    return
                }
                // When notifications are turned off, one is still shown after a week of
                // inactivity. For example, if last active was 8 days ago, then lastActive + 7 days
                // < now, so the notification shows and lastActive resets to now. Further messages
                // within 7 days are then suppressed.
                if (SettingsManager.getLastActive(this) + TimeUnit.DAYS.toMillis(7L) < System.currentTimeMillis()) {
                    SettingsManager.setLastActive(this)
                    showNotification(news)
                    return
                }

                Utils.log(TAG, "i am active")
            }
        }
    }

    /**
     * The refreshed token is only logged here.
     */
    override fun onNewToken(token: String) {
        Utils.log(TAG, "Refreshed token: $token")
    }

    companion object {
        const val NOTIFICATION_TYPE = "notification_type"
        const val SINGLE_NEWS = "single_news"
        var TAG: String = FBMessagingService::class.java.simpleName
    }
}
