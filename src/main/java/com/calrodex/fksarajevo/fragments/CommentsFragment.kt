/*
 * Shows a paged, pull-to-refreshable list of comments built from news items fetched from the
 * network. The first fetch starts the first time the fragment is shown to the user, and later
 * pages are requested through the adapter's load-more callback. Each response is flattened into
 * comment/news pairs, sorted newest first within that batch, and appended to a list that the
 * adapter displays. A failure on the first page, or server settings that disable the feature, hide
 * the list and show a message with a button that either retries or opens a URL from the settings.
 */
package com.calrodex.fksarajevo.fragments

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.calrodex.fksarajevo.App
import com.calrodex.fksarajevo.BaseActivity
import com.calrodex.fksarajevo.BaseFragment
import com.calrodex.fksarajevo.R
import com.calrodex.fksarajevo.activities.CommentsActivity
import com.calrodex.fksarajevo.activities.NewsActivity
import com.calrodex.fksarajevo.helpers.Constants
import com.calrodex.fksarajevo.helpers.DeviceInfo
import com.calrodex.fksarajevo.helpers.Utils
import com.calrodex.fksarajevo.models.Data
import com.calrodex.fksarajevo.models.News
import com.calrodex.fksarajevo.models.pojo.ApiSettings
import com.calrodex.fksarajevo.models.pojo.CommentData
import com.calrodex.fksarajevo.services.AppNetworkService
import com.calrodex.fksarajevo.services.CommentsAdapter
import com.calrodex.fksarajevo.services.ServiceGenerator
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.tuyenmonkey.mkloader.MKLoader

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class CommentsFragment : BaseFragment(), CommentsAdapter.OnCommentClickListener,
    CommentsAdapter.OnLoadMoreListener, CommentsAdapter.OnCommentTitleClickListener {

  /**
   * Created in onActivityCreated and handed to the adapter. loadComments appends to it and
   * refreshComments clears it, and each is followed by notifyDataSetChanged.
   */
  internal var comments: ArrayList<CommentData>? = null
  private var adapter: CommentsAdapter? = null
  private lateinit var recyclerView: RecyclerView
  /**
   * The 1-based page sent as "p". It advances only after a successful, enabled response, so a
   * failed request is retried with the same page. Page 1 also decides whether the full-screen
   * loader and error state are used.
   */
  private var page = 1
  private lateinit var swipeRefreshLayout: SwipeRefreshLayout
  private lateinit var loader: MKLoader
  private lateinit var screenMessage: AppCompatTextView
  private lateinit var reloadBtn: AppCompatButton
  // Comments are fetched only once, the first time the fragment becomes visible
  private var fetchStarted: Boolean = false

  companion object {

    @kotlin.jvm.JvmStatic
    fun newInstance(): CommentsFragment {
      val fragment = CommentsFragment()
      val args = Bundle()
      fragment.arguments = args
      return fragment
    }

    val TAG = CommentsFragment::class.java.simpleName
  }

  /**
   * Resets to page 1 and empties the list before reloading. The swipe spinner is turned off right
   * away because the page-1 loader takes over while the request runs.
   */
  private fun refreshComments() {
    page = 1
    comments?.clear()
    adapter?.notifyDataSetChanged()
    loadComments()
    swipeRefreshLayout.isRefreshing = false
  }

  /**
   * networkAvailable is the state captured when the error was shown, and it only picks the
   * analytics event name. The error views are hidden and the same page is requested again.
   */
  private fun retryFetch(networkAvailable: Boolean, view: View?) {
    mApp?.logEvent(if (networkAvailable) "server_error_reload" else "no_internet_reload")
    screenMessage.visibility = View.GONE
    reloadBtn.visibility = View.GONE
    loadComments()
  }

  /**
   * Opens the settings URL in a viewing app when the network is up, and otherwise shows a toast.
   * Any throwable, such as no app being able to handle the intent, shows the no-browser toast and
   * is reported to Crashlytics.
   */
  private fun openErrorAction(settings: ApiSettings, view: View?) {
    try {
      // mApp may be null, so the activity's application context cast to App is used instead.
      if (DeviceInfo.isNetworkAvailable((mApp ?: requireActivity().applicationContext as App))) {
        startActivity(
            Intent(Intent.ACTION_VIEW).setData(Uri.parse(settings.errorButtonActionUrl)))
        mApp?.logEvent("error_action_comments_fragment")
      } else {
        Toast.makeText((mApp ?: requireActivity().applicationContext as App),
            R.string.message_no_internet, Toast.LENGTH_LONG).show()
      }
    } catch (e: Throwable) {
      Toast.makeText((mApp ?: requireActivity().applicationContext as App),
          R.string.message_error_no_browser, Toast.LENGTH_LONG).show()
      FirebaseCrashlytics.getInstance().recordException(e)
      e.printStackTrace()
    }
  }

  override fun onActivityCreated(savedInstanceState: Bundle?) {
    Utils.log(TAG, "onActivityCreated")
    super.onActivityCreated(savedInstanceState)
    // When isLive is false, setup is skipped and the adapter and list stay null. The safe calls
    // elsewhere then do nothing.
    if (isLive) {
      comments = ArrayList()
      adapter = CommentsAdapter(mApp!!, comments)
          .apply {
            // The adapter is treated as large-screen when the width from DeviceInfo is at least
            // 600.
            mLargeScreen = DeviceInfo.getDisplayWidth(requireActivity()) >= 600
            mOnCommentClickListener = this@CommentsFragment
            mOnCommentTitleClickListener = this@CommentsFragment
            mOnLoadMoreListener = this@CommentsFragment
          }

      recyclerView.layoutManager = LinearLayoutManager(requireActivity())
      recyclerView.adapter = adapter

      swipeRefreshLayout.setOnRefreshListener { refreshComments() }
    }
  }

  /**
   * A tap on a comment opens the comments screen for the news item that comment belongs to.
   */
  override fun onCommentClick(news: News) {
    if (isLive) {
      startActivity(
          Intent(activity, CommentsActivity::class.java)
              .putExtra(BaseActivity.NEWS, news)
      )
      mApp?.logEvent("comments_from_comments_fragment")
    }
  }

  /**
   * A tap on a comment's title opens the article, passing only its id.
   */
  override fun onCommentTitleClick(news: News) {
    if (isLive) {
      startActivity(
          Intent(activity, NewsActivity::class.java)
              .putExtra(BaseActivity.NEWS_ID, news.id)
      )
      mApp?.logEvent("article_from_comments_fragment")
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    Utils.log(TAG, "onCreate")
    super.onCreate(savedInstanceState)
  }

  @SuppressLint("RestrictedApi")
  override fun onCreateView(inflater: LayoutInflater,
      container: ViewGroup?,
      savedInstanceState: Bundle?): View? {
    Utils.log(TAG, "onCreateView")
    // Reuses the news list layout, so the view ids below refer to that layout.
    val root = inflater.inflate(R.layout.fragment_news, container, false)

    recyclerView = root.findViewById(R.id.news_recycler_view)
    swipeRefreshLayout = root.findViewById(R.id.news_swipe_refresh_layout)
    loader = root.findViewById(R.id.loader)
    screenMessage = root.findViewById(R.id.screen_message)
    reloadBtn = root.findViewById(R.id.reload_btn)

    return root
  }

  /**
   * page was already incremented after the last success, so this requests the next page.
   */
  override fun onLoadMore() {
    loadComments()
  }

  private fun loadComments() {

    if (!isLive) return

    // Only the first page hides the list behind the full-screen loader. Later pages load while the
    // current list stays visible.
    if (page == 1) {
      recyclerView.visibility = View.GONE
      loader.visibility = View.VISIBLE
    }

    // Only "p" changes between calls, and the rest of the query is fixed.
    ServiceGenerator.createService(AppNetworkService::class.java)
        .fetchNews(HashMap<String, String>().apply {
          put("t", "list")
          put("tag", Constants.API_TAG)
          put("p", page.toString())
          put("l", "20")
          put("dt", "full")
          put("nt", "comments")
          put("c", "sport")
          put("r", Constants.API_REGION)
        })
        .enqueue(object : Callback<Data> {
          // Also reached from onResponse for unsuccessful responses and thrown exceptions. The
          // error screen appears only on page 1, so a failed later page just logs and leaves the
          // list and page unchanged.
          override fun onFailure(call: Call<Data>, t: Throwable) {
            loader.visibility = View.GONE
            mApp?.logEvent("fetch_news_comments_fail")
            if (page == 1) showErrorState(null)
            FirebaseCrashlytics.getInstance().recordException(t)
            t.printStackTrace()
          }

          override
          fun onResponse(call: Call<Data>, response: Response<Data>) {

            try {
              val data = response.body()
              if (response.isSuccessful) {
                val settings = data?.settings
                // Settings that are present with enabled set to false replace the content with the
                // server's message and button, and page is not advanced. Missing settings count as
                // enabled.
                if (settings != null && !settings.enabled) {
                  showErrorState(settings)
                } else {
                  mApp?.setApiSettings(settings)
                  val tempList = data?.newsList
                  val commentsToAdd = ArrayList<CommentData>()
                  // Each news item with N simple comments yields N entries. For example, items
                  // with 3 and 1 comments give 4 entries, each paired with its own news item.
                  tempList?.forEach { news ->
                    news.simpleComments.forEach { comment ->
                      commentsToAdd.add(CommentData(comment, news))
                    }
                  }
                  if (commentsToAdd.isNotEmpty()) {
                    // Sorting covers only this batch, so the order is newest first within each
                    // page and pages are appended one after another.
                    comments?.addAll(commentsToAdd.sortedByDescending { it.date.time })
                  }

                  // Load-more stays on while a page returns any news items, even ones with no
                  // comments, and an empty page turns it off. A null news list throws here, and
                  // the catch below treats that as a failure.
                  adapter?.mMoreNewsAvailable = tempList!!.size > 0
                  adapter?.notifyDataSetChanged()

                  if (page == 1) {
                    recyclerView.visibility = View.VISIBLE
                    loader.visibility = View.GONE
                  }

                  page++
                }
              } else {
                onFailure(call, Exception("fetchNewsWithComments() response.isSuccessful == false"))
              }
            } catch (e: Exception) {
              onFailure(call, e)
            }

          }
        })
  }

  /**
   * The first call with isVisibleToUser true starts the initial fetch. fetchStarted then stays
   * true, so later visibility changes never refetch, and further reloads come from swipe, retry or
   * load-more.
   */
  override fun setUserVisibleHint(isVisibleToUser: Boolean) {
    Utils.log(TAG, "setUserVisibleHint")
    super.setUserVisibleHint(isVisibleToUser)
    if (isVisibleToUser && !fetchStarted) {
      fetchStarted = true
      mApp?.logEvent(TAG)
      loadComments()
    }
  }

  /**
   * With null settings, a server-error or no-internet message is shown, depending on the current
   * network state, along with a retry button. With settings, the server's text and button are
   * shown, and the button opens the settings URL.
   */
  private fun showErrorState(settings: ApiSettings?) {
    if (isLive) {
      if (settings == null) {
        val networkAvailable = DeviceInfo.isNetworkAvailable(requireActivity())
        screenMessage.text =
            getString(if (networkAvailable) R.string.message_server_error else R.string.message_no_internet)
        screenMessage.typeface = Utils.getTypeface(requireActivity(), "typeface_regular")
        screenMessage.visibility = View.VISIBLE

        reloadBtn.text = getString(R.string.message_try_again)
        reloadBtn.typeface = Utils.getTypeface(requireActivity(), "typeface_regular")
        reloadBtn.visibility = View.VISIBLE
        // The network state checked above is captured for the retry's analytics event.
        reloadBtn.setOnClickListener { view -> retryFetch(networkAvailable, view) }
      } else {
        screenMessage.text = settings.errorMessage
        screenMessage.typeface = Utils.getTypeface(requireActivity(), "typeface_regular")
        screenMessage.visibility = View.VISIBLE

        reloadBtn.text = settings.errorButtonText
        reloadBtn.typeface = Utils.getTypeface(requireActivity(), "typeface_regular")
        reloadBtn.visibility = View.VISIBLE
        reloadBtn.setOnClickListener { view -> openErrorAction(settings, view) }
        loader.visibility = View.GONE
      }
    }
  }
}
