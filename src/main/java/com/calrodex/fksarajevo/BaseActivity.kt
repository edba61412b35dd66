/*
 * Gives every activity a typed App reference from onCreate on. It also deletes the app's cache
 * directory each time an activity based on this class is destroyed.
 */
package com.calrodex.fksarajevo

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.calrodex.fksarajevo.helpers.Utils

open class BaseActivity : AppCompatActivity() {

    /**
     * Set in onCreate, so reading it earlier throws.
     */
    lateinit var mApp : App

    companion object {
        const val NEWS_TAG = "news_tag"
        const val NEWS = "single_news"
        const val IS_MAIN_IMAGE = "single_image"
        const val NEWS_ID = "single_news_id"
        const val VIDEO_URL = "video_url"
        const val COMMENT_POSTED = "comment_posted"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mApp = applicationContext as App
    }

    private fun clearCache() {
        try {
            val dir = cacheDir
            Utils.deleteDirectory(dir)

        } catch (ex: Exception) {
            val firebaseCrashlytics = com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance()
            firebaseCrashlytics.recordException(ex)
            ex.printStackTrace()
        }
    }

    /**
     * Runs on every destroy, including when the system recreates the activity, so cached files
     * never outlive an activity instance.
     */
    override fun onDestroy() {
        clearCache()
        super.onDestroy()
    }
}
