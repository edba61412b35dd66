/*
 * Plays the video URL of the News passed in the Intent in a VideoView with a standard
 * MediaController, showing the news title in the header. Playback starts as soon as the URI is set
 * in onCreate.
 */
package com.calrodex.fksarajevo.activities

import android.net.Uri
import android.os.Bundle
import android.widget.MediaController
import com.calrodex.fksarajevo.BaseActivity
import com.calrodex.fksarajevo.R
import com.calrodex.fksarajevo.helpers.Utils
import com.calrodex.fksarajevo.models.News
import kotlinx.android.synthetic.main.activity_videos.*

/**
 * Plays the video of the news in "single_news".
 */
class VideosActivity : BaseActivity() {

    companion object {
        val TAG = VideosActivity::class.java.simpleName
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_videos)
        mApp.logEvent(TAG)
        val news = intent.getSerializableExtra(NEWS) as News
        header_title.text = news.title
        header_title.typeface = Utils.getTypeface(this, "typeface_bold")
        // Anchoring the controller to the video view places its controls over that view.
        video_view.setMediaController(MediaController(this).apply { setAnchorView(video_view) })
        video_view.setVideoURI(Uri.parse(news.video))
        video_view.start()
    }
}
