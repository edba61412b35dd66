/*
 * Shows one news article looked up by the id in the Intent. It first asks mApp.getNews for an
 * already-loaded copy. If there is none, it shows a loading text, requests that single news with
 * t=news and the id, adds the answer to mApp.loadedNews, and renders it through the same showNews
 * path. The comments button appears only when mApp.shouldLoadComments() holds, and it hands the
 * whole News to CommentsActivity.
 */
package com.calrodex.fksarajevo.activities

import android.content.Intent
import android.os.Bundle
import android.text.format.DateUtils
import android.view.View
import com.calrodex.fksarajevo.BaseActivity
import com.calrodex.fksarajevo.R
import com.calrodex.fksarajevo.helpers.Utils
import com.calrodex.fksarajevo.models.Data
import com.calrodex.fksarajevo.models.News
import com.calrodex.fksarajevo.services.AppNetworkService
import com.calrodex.fksarajevo.services.ServiceGenerator
import com.google.firebase.crashlytics.FirebaseCrashlytics
import kotlinx.android.synthetic.main.activity_news.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The article of the news with the id in "single_news_id": taken from the news the app has
 * loaded, else asked from the news server (a notification may open it in a fresh process).
 */
class NewsActivity : BaseActivity() {

    companion object {
        val TAG = NewsActivity::class.java.simpleName
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_news)
        mApp.logEvent(TAG)
        // Falls back to -1 when the extra is missing. In that case getNews is still asked and the
        // request is still sent with id "-1".
        val newsId = intent.getLongExtra(NEWS_ID, -1)
        val news = mApp.getNews(newsId)
        // Returns early so no request is made for a news already in memory.
        if (news != null) {
            showNews(news)
            return
        }
        news_title.text = getString(R.string.message_loading)
        val params = hashMapOf("t" to "news", "id" to newsId.toString())
        ServiceGenerator.createService(AppNetworkService::class.java).fetchNews(params).enqueue(object : Callback<Data> {
            override fun onResponse(call: Call<Data>, response: Response<Data>) {
                // Takes the first entry of newsList. A null body, a null list and an empty list
                // all end in the "not found" text.
                val found = response.body()?.newsList?.firstOrNull()
                if (found == null) {
                    news_title.text = getString(R.string.message_news_not_found)
                    return
                }
                // Keeps the fetched news among the app's loaded news before drawing it.
                mApp.loadedNews.add(found)
                showNews(found)
            }

            override fun onFailure(call: Call<Data>, t: Throwable) {
                // A network failure leaves only the error text in the title view, and no other
                // field is filled.
                news_title.text = getString(R.string.message_server_error)
                FirebaseCrashlytics.getInstance().recordException(t)
            }
        })
    }

    private fun showNews(news: News) {
        news_title.text = news.title
        news_title.typeface = Utils.getTypeface(this, "typeface_bold")
        news_source.text = mApp.getDisplaySource(news.source)
        // Shown relative to now, for example "5 minutes ago". A null date gives an empty string.
        news_date.text = news.date?.let { DateUtils.getRelativeTimeSpanString(it.time) } ?: ""
        news_text.text = news.text
        news_text.typeface = Utils.getTypeface(this, "typeface_regular")
        // The image view is made visible only when there is a URL to load.
        if (news.image.isNotEmpty()) {
            news_image.visibility = View.VISIBLE
            Utils.loadImageUrl(news.image, news_image, true, null)
        }
        if (mApp.shouldLoadComments()) {
            news_comments_btn.visibility = View.VISIBLE
            news_comments_btn.setOnClickListener {
                // The whole News goes along as a Serializable extra, which CommentsActivity reads
                // back with getSerializableExtra(NEWS).
                startActivity(Intent(this, CommentsActivity::class.java).putExtra(NEWS, news))
            }
        }
    }
}
