/*
 * Shows a paged list of video news items fetched from the network, starting with the first load
 * the first time the fragment becomes visible to the user. onCreateView binds the views,
 * onActivityCreated builds an adapter over the shared newsList, and loadNews requests the current
 * page, appending the results and advancing page on success. The adapter's load-more callback
 * calls loadNews again, while swipe-to-refresh cancels the pending call, resets paging and
 * reloads. A disabled flag in the returned settings, or a failure on the first page, replaces the
 * list with a message and a button that either retries or opens a URL taken from the settings.
 */
package com.calrodex.fksarajevo.fragments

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
import com.calrodex.fksarajevo.activities.VideosActivity
import com.calrodex.fksarajevo.helpers.Constants
import com.calrodex.fksarajevo.helpers.DeviceInfo
import com.calrodex.fksarajevo.helpers.Utils
import com.calrodex.fksarajevo.models.Data
import com.calrodex.fksarajevo.models.News
import com.calrodex.fksarajevo.models.pojo.ApiSettings
import com.calrodex.fksarajevo.services.AppNetworkService
import com.calrodex.fksarajevo.services.NewsAdapter
import com.calrodex.fksarajevo.services.ServiceGenerator
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.tuyenmonkey.mkloader.MKLoader
import java.util.HashMap
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class VideosFragment :
    BaseFragment(),
    NewsAdapter.OnNewsClickListener,
    NewsAdapter.OnLoadMoreListener {

    /**
     * The adapter is handed this same list instance, so loadNews appends to it and refreshNews
     * clears it in place rather than replacing it.
     */
    var newsList: ArrayList<News>? = null
    var adapter: NewsAdapter? = null

    lateinit var mRecyclerView: RecyclerView
    lateinit var mSwipeRefreshLayout: SwipeRefreshLayout
    lateinit var mLoader: MKLoader
    lateinit var mScreenMessage: AppCompatTextView
    lateinit var mReloadBtn: AppCompatButton

    /**
     * Set before loadNews runs, so becoming visible again never triggers another initial load for
     * this instance.
     */
    var initialLoadDone = false
    /**
     * One-based page index sent as "p". It always names the next page to fetch, because it grows
     * only after a successful response; page == 1 also marks the first load for the full-screen
     * loader and the error screen.
     */
    var page = 1
    /**
     * Holds the most recent request so that refreshNews can cancel it.
     */
    private var newsCall: Call<Data>? = null

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        Utils.log(TAG, "setUserVisibleHint")
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisibleToUser && !initialLoadDone) {
            initialLoadDone = true
            mApp?.logEvent(TAG)
            loadNews()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        Utils.log(TAG, "onCreate")
        super.onCreate(savedInstanceState)
        if (arguments != null) {
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        Utils.log(TAG, "onActivityCreated")
        super.onActivityCreated(savedInstanceState)

        if (isLive) {
            newsList = ArrayList()
            adapter = NewsAdapter(
                mApp ?: requireActivity().applicationContext as App,
                newsList,
                "videos"
            ).apply {

                // A display width of 600 or more switches the adapter to its large-screen mode.
                mLargeScreen = DeviceInfo.getDisplayWidth(requireActivity()) >= 600

                mOnNewsClickListener = this@VideosFragment
                mOnLoadMoreListener = this@VideosFragment
            }
            mRecyclerView.apply {
                layoutManager = LinearLayoutManager(requireActivity())
                // The qualifier is needed because a bare adapter inside apply would name the
                // RecyclerView's own property.
                adapter = this@VideosFragment.adapter
            }

            mSwipeRefreshLayout.setOnRefreshListener { refreshNews() }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        Utils.log(TAG, "onCreateView")
        return inflater.inflate(R.layout.fragment_videos, container, false).apply {
            mRecyclerView = findViewById(R.id.videos_recycler_view)
            mSwipeRefreshLayout = findViewById(R.id.videos_swipe_refresh_layout)
            mLoader = findViewById(R.id.loader)
            mScreenMessage = findViewById(R.id.screen_message)
            mReloadBtn = findViewById(R.id.reload_btn)
        }
    }

    /**
     * Reuses loadNews with the current page, which already points one past the last loaded page.
     */
    override fun onLoadMore() {
        loadNews()
    }

    override fun onClick(news: News) {
        if (!isLive) return
        startActivity(Intent(activity, VideosActivity::class.java)
            .putExtra(BaseActivity.NEWS, news))
        mApp?.logEvent("video_from_recycler")
    }

    fun loadNews() {
        if (!isLive) return
        // Only the first page hides the list behind the loader; later pages append under the
        // visible list.
        if (page == 1) {
            mRecyclerView.visibility = View.GONE
            mLoader.visibility = View.VISIBLE
        }
        val call = ServiceGenerator.createService(AppNetworkService::class.java).fetchNews(
            HashMap<String, String>().apply {
                put("t", "list")
                put("tag", Constants.API_TAG)
                put("p", page.toString())
                // Asks for 20 items per page.
                put("l", "20")
                put("dt", "full")
                put("nt", "video")
                put("c", "sport")
                put("r", Constants.API_REGION)
            }
        )
        newsCall = call
        call.enqueue(object : Callback<Data> {
            override fun onResponse(call: Call<Data>, response: Response<Data>) {
                try {
                    val data = response.body()
                    if (response.isSuccessful) {
                        // check api settings
                        val apiSettings = data?.settings
                        // Only settings that are present and explicitly disabled stop the load;
                        // null settings take the else branch, which passes null on to
                        // setApiSettings.
                        if (apiSettings?.enabled == false) {
                            showErrorState(apiSettings)
                            return
                        } else {
                            mApp?.setApiSettings(apiSettings)
                        }
                        // end checking api settings
                        val newsList = data?.newsList
                        // If the body or its list is null, the !! throws; the catch below then
                        // routes it to onFailure like any other error.
                        this@VideosFragment.newsList?.addAll(newsList!!)
                        // An empty page sets mMoreNewsAvailable to false; any non-empty page keeps
                        // it true.
                        adapter?.mMoreNewsAvailable = newsList!!.size > 0
                        adapter?.notifyDataSetChanged()
                        if (page == 1) {
                            mRecyclerView.visibility = View.VISIBLE
                            mLoader.visibility = View.GONE
                        }
                        // Because page advances only here, a failed request leaves it unchanged,
                        // so a retry fetches the same page.
                        page++
                    } else {
                        // Non-2xx responses go through the same failure path as network errors.
                        onFailure(call, Exception("fetchNews(videos) response.isSuccessful == false"))
                    }
                } catch (e: Exception) {
                    onFailure(call, e)
                }
            }

            override fun onFailure(call: Call<Data>, t: Throwable) {
                // Cancelled requests still reach onFailure; returning early keeps the old request
                // from hiding the loader shown for the restarted first page or from showing an
                // error.
                if (call.isCanceled) return // dropped by refreshNews
                mLoader.visibility = View.GONE
                mApp?.logEvent("fetch_news_videos_fail")
                // Past the first page, a failure only hides the loader and logs, leaving the
                // already loaded items on screen.
                if (page == 1) showErrorState(null)
                FirebaseCrashlytics.getInstance().recordException(t)
                t.printStackTrace()
            }
        })
    }

    private fun refreshNews() {
        // Paging restarts from the first page, so a request still in flight is dropped and the
        // list is emptied first to avoid appending other pages onto page one; an error screen goes.
        newsCall?.cancel()
        page = 1
        newsList?.clear()
        adapter?.notifyDataSetChanged()
        retryLoad()
        // The swipe indicator is turned off at once, because the fragment's own loader shows
        // progress for the reload.
        mSwipeRefreshLayout.isRefreshing = false
    }

    fun showErrorState(apiSettings: ApiSettings?) {
        if (!isLive) return
        // A null argument means the request failed, and the message depends on connectivity.
        // Non-null settings mean the API was disabled, so the server's message, button text and
        // action URL are shown.
        if (apiSettings == null) {
            mScreenMessage.apply {
                text = requireActivity().let {
                    getString(
                        if (DeviceInfo.isNetworkAvailable(it)) {
                            R.string.message_server_error
                        } else {
                            R.string.message_no_internet
                        }
                    )
                }
                typeface = Utils.getTypeface(requireActivity(), "typeface_regular")
                visibility = View.VISIBLE
            }
            mReloadBtn.apply {
                text = getString(R.string.message_try_again)
                typeface = Utils.getTypeface(requireActivity(), "typeface_regular")
                visibility = View.VISIBLE
                // Retrying reloads whatever page is current, which is the first page whenever this
                // screen appears after a failure.
                setOnClickListener { retryLoad() }
            }
        } else {
            mScreenMessage.apply {
                text = apiSettings.errorMessage
                typeface = Utils.getTypeface(requireActivity(), "typeface_regular")
                visibility = View.VISIBLE
            }
            mReloadBtn.apply {
                text = apiSettings.errorButtonText
                typeface = Utils.getTypeface(requireActivity(), "typeface_regular")
                visibility = View.VISIBLE
                setOnClickListener { openErrorAction(apiSettings) }
            }
            // Only this branch hides the loader, because the null branch is reached from
            // onFailure, which has already hidden it.
            mLoader.visibility = View.GONE
        }
    }

    /**
     * Clears the error message and button before the new request; paging state is not touched.
     */
    private fun retryLoad() {
        mScreenMessage.visibility = View.GONE
        mReloadBtn.visibility = View.GONE
        loadNews()
    }

    private fun openErrorAction(apiSettings: ApiSettings) {
        // Catching Throwable also covers the case where no app can open the URL, which is then
        // reported as a missing browser and recorded.
        try {
            if (DeviceInfo.isNetworkAvailable(mApp ?: requireActivity().applicationContext as App)) {
                startActivity(Intent(Intent.ACTION_VIEW).setData(Uri.parse(apiSettings.errorButtonActionUrl)))
                mApp?.logEvent("error_action_videos_fragment")
            } else {
                Toast.makeText(mApp ?: requireActivity().applicationContext as App,
                    R.string.message_no_internet,
                    Toast.LENGTH_LONG).show()
            }
        } catch (e: Throwable) {
            Toast.makeText(mApp ?: requireActivity().applicationContext as App,
                R.string.message_error_no_browser,
                Toast.LENGTH_LONG).show()
            FirebaseCrashlytics.getInstance().recordException(e)
            e.printStackTrace()
        }
    }

    companion object {

        /**
         * Used as the log tag and as the event name logged when the fragment first becomes
         * visible.
         */
        val TAG = VideosFragment::class.java.simpleName

        @JvmStatic
        fun newInstance(): VideosFragment {
            return VideosFragment().apply {
                // An empty Bundle, so arguments is non-null in onCreate; nothing is read from it.
                arguments = Bundle()
            }
        }
    }
}
