/*
 * Shows the comments carried by the News in the Intent, newest first, and lets the user post a
 * comment when mApp.shouldLoadComments() holds. onCreate attaches a CommentsAdapter to the
 * activity's own comments list. showComments refills that same list in place and notifies the
 * adapter. postComment sends the form through AppNetworkService and, on success, redraws from the
 * News the server returns. The adapter and the activity share one ArrayList, so it must be changed
 * in place and never reassigned.
 */
package com.calrodex.fksarajevo.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import com.calrodex.fksarajevo.BaseActivity
import com.calrodex.fksarajevo.R
import com.calrodex.fksarajevo.helpers.SettingsManager
import com.calrodex.fksarajevo.helpers.Utils
import com.calrodex.fksarajevo.models.News
import com.calrodex.fksarajevo.models.pojo.CommentData
import com.calrodex.fksarajevo.services.AppNetworkService
import com.calrodex.fksarajevo.services.CommentsAdapter
import com.calrodex.fksarajevo.services.ServiceGenerator
import com.google.firebase.crashlytics.FirebaseCrashlytics
import kotlinx.android.synthetic.main.activity_comments.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The comments of the news in "single_news", newest first, and, while the server allows
 * comments, a form that posts one.
 */
class CommentsActivity : BaseActivity() {

    companion object {
        val TAG = CommentsActivity::class.java.simpleName
    }

    /**
     * This same instance is handed to CommentsAdapter in onCreate. Assigning a new list here would
     * leave the adapter drawing the old one.
     */
    private val comments = ArrayList<CommentData>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_comments)
        mApp.logEvent(TAG)
        val news = intent.getSerializableExtra(NEWS) as News
        header_title.text = news.title
        header_title.typeface = Utils.getTypeface(this, "typeface_bold")
        comments_recycler_view.layoutManager = LinearLayoutManager(this)
        // All comments arrive inside the News, so load-more is switched off and the adapter never
        // calls onLoadMore at the last row.
        comments_recycler_view.adapter = CommentsAdapter(mApp, comments).apply { mMoreNewsAvailable = false }
        showComments(news)
        // Only when this holds is the form made visible and its button wired, so with comments off
        // the screen is read-only.
        if (mApp.shouldLoadComments()) {
            comments_form.visibility = View.VISIBLE
            // Prefills the name saved by the last successful post (setMyUsername in onResponse).
            comment_username.setText(SettingsManager.getMyUsername(this))
            comment_send_btn.setOnClickListener { postComment(news) }
        }
    }

    private fun showComments(news: News) {
        comments.clear()
        // Each raw comment string becomes a CommentData tied to this news, ordered by date millis
        // descending. For example, times 100, 300 and 200 are shown as 300, 200, 100.
        comments.addAll(news.simpleComments.map { CommentData(it, news) }.sortedByDescending { it.date.time })
        comments_recycler_view.adapter?.notifyDataSetChanged()
    }

    private fun postComment(news: News) {
        val username = comment_username.text.toString().trim()
        val message = comment_message.text.toString().trim()
        // Both fields are trimmed first, so a name of "   " counts as empty: a toast is shown and
        // no request is sent.
        if (username.isEmpty() || message.isEmpty()) {
            Toast.makeText(this, R.string.message_comment_empty, Toast.LENGTH_LONG).show()
            return
        }
        // Disabled until a callback arrives, which stops a second send while one is pending. Both
        // onResponse and onFailure enable it again.
        comment_send_btn.isEnabled = false
        ServiceGenerator.createService(AppNetworkService::class.java).postComment(news.id!!, username, message)
            .enqueue(object : Callback<News> {
                override fun onResponse(call: Call<News>, response: Response<News>) {
                    val updated = response.body()
                    // A non-2xx status or an empty body is routed to onFailure, so the button
                    // reset, the error toast and the Crashlytics report happen in one place.
                    if (!response.isSuccessful || updated == null) {
                        onFailure(call, Exception("postComment() response.isSuccessful == false"))
                        return
                    }
                    comment_send_btn.isEnabled = true
                    comment_message.setText("")
                    // The name and the commented news id are stored only after the server accepted
                    // the comment.
                    SettingsManager.setMyUsername(this@CommentsActivity, username)
                    SettingsManager.addComment(this@CommentsActivity, news.id.toString())
                    // Redraws from the server's copy, which already includes the new comment,
                    // instead of appending locally.
                    showComments(updated)
                    // Tells the caller a comment was posted. The activity stays open, and the
                    // result is delivered when the user leaves.
                    setResult(RESULT_OK, Intent().putExtra(COMMENT_POSTED, true))
                    mApp.logEvent("comment_posted")
                }

                override fun onFailure(call: Call<News>, t: Throwable) {
                    comment_send_btn.isEnabled = true
                    Toast.makeText(this@CommentsActivity, R.string.message_server_error, Toast.LENGTH_LONG).show()
                    FirebaseCrashlytics.getInstance().recordException(t)
                }
            })
    }
}
