/*
 * Shows a paged list of news items for one feed: the main feed, the popular tab, another tab, or a
 * single tag, as chosen by the arguments read in onCreate. onCreateView binds the views,
 * onActivityCreated wires the adapter and listeners, and fetchNews requests pages through a
 * Retrofit call, appending each result to newsList and advancing page. The main feed fetches at
 * once and caches its first page and the server settings; tag feeds also fetch at once, while
 * other tabs wait until setUserVisibleHint reports them visible. When a first page fails, the main
 * feed falls back to its cached copy, and a feed left with nothing to show gets an error screen
 * with a retry or a server-defined action. Rating, update and intro overlays are shown along the
 * way.
 */
package com.calrodex.fksarajevo.fragments

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.calrodex.fksarajevo.App
import com.calrodex.fksarajevo.BaseActivity
import com.calrodex.fksarajevo.BaseFragment
import com.calrodex.fksarajevo.R
import com.calrodex.fksarajevo.activities.NewsActivity
import com.calrodex.fksarajevo.activities.SearchActivity
import com.calrodex.fksarajevo.helpers.Constants
import com.calrodex.fksarajevo.helpers.DeviceInfo
import com.calrodex.fksarajevo.helpers.SettingsManager
import com.calrodex.fksarajevo.helpers.Utils
import com.calrodex.fksarajevo.models.Data
import com.calrodex.fksarajevo.models.News
import com.calrodex.fksarajevo.models.pojo.ApiSettings
import com.calrodex.fksarajevo.services.AppNetworkService
import com.calrodex.fksarajevo.services.NewsAdapter
import com.calrodex.fksarajevo.services.ServiceGenerator
import com.google.android.material.button.MaterialButton
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.takusemba.spotlight.OnSpotlightStateChangedListener
import com.takusemba.spotlight.Spotlight
import com.takusemba.spotlight.shape.Circle
import com.takusemba.spotlight.target.SimpleTarget
import com.tuyenmonkey.mkloader.MKLoader
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Acts as both the click listener and the load-more listener for its own adapter, so NewsAdapter
 * calls back into onClick and onLoadMore.
 */
class NewsFragment : BaseFragment(), NewsAdapter.OnNewsClickListener, NewsAdapter.OnLoadMoreListener {
    /**
     * The list handed to the adapter: pages are appended to it in place and the adapter is
     * notified, and a pull-to-refresh clears it.
     */
    private var newsList: ArrayList<News>? = null
    private var adapter: NewsAdapter? = null
    private lateinit var recyclerView: RecyclerView
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var loader: MKLoader
    private lateinit var bottomButton: MaterialButton
    private lateinit var fab: FloatingActionButton
    private lateinit var screenMessage: AppCompatTextView
    private lateinit var reloadButton: AppCompatButton

    /**
     * Set by the first fetchNews call that gets past the isLive check and never cleared here, so
     * setUserVisibleHint starts at most one lazy load for a non-main tab.
     */
    private var newsRequested = false
    /**
     * Next page to request. It starts at 1 and is raised only after a successful response, so a
     * failed page is asked for again on the next load; after two good pages it is 3.
     */
    private var page = 1
    private var newsType: String = Constants.TAB_NEWS
    /**
     * Non-empty only when the tag variant of newInstance is used; it then replaces
     * Constants.API_TAG in the request.
     */
    private var newsTag = ""
    /**
     * True only for the news tab without a tag (see onCreate). It gates the first-page caching,
     * the offline fallback, the search FAB and the immediate first fetch.
     */
    private var mainFeed = true
    /**
     * The last request enqueued, kept so a pull-to-refresh can cancel it.
     */
    private var newsCall: Call<Data>? = null

    companion object {
        val TAG: String = NewsFragment::class.java.simpleName
        /**
         * Argument key for the feed type.
         */
        val TYPE = "news_type"

        /**
         * Builds a fragment for a feed type. With no tag set, onCreate makes it the main feed only
         * when type is Constants.TAB_NEWS.
         */
        @JvmStatic
        fun newInstance(type: String): NewsFragment {
            val f = NewsFragment()
            val args = Bundle()
            args.putString(TYPE, type)
            f.arguments = args
            return f
        }

        /**
         * Builds a fragment for one tag; only tag is stored, so onCreate falls back to
         * Constants.TAB_NEWS, and the non-empty tag still makes mainFeed false.
         */
        @JvmStatic
        fun newInstance(tag: String, newsTag: Boolean): NewsFragment {
            val f = NewsFragment()
            val args = Bundle()
            args.putString(BaseActivity.NEWS_TAG, tag)
            f.arguments = args
            return f
        }
    }

    /**
     * Requests the page held in page and appends the result to the list. It returns early unless
     * isLive, and then makes no request and leaves newsRequested unset. Page 1 hides the list
     * behind the loader; later pages load behind the visible list.
     */
    private fun fetchNews() {
        if (!isLive) return
        newsRequested = true
        if (page == 1) {
            recyclerView.visibility = View.GONE
            loader.visibility = View.VISIBLE
        } else if (page == 5) {
            // ask for a rating when the fifth page is requested
            showRateDialog()
        }

        val service = ServiceGenerator.createService(AppNetworkService::class.java)
        val params = HashMap<String, String>()
        // Query parameters sent to the service; p carries the page number and l is fixed at 20.
        params["t"] = "list"
        params["tag"] = if (newsTag.isNotEmpty()) newsTag else Constants.API_TAG
        params["p"] = page.toString()
        params["l"] = "20"
        params["dt"] = "light"
        params["c"] = "sport"
        params["r"] = Constants.API_REGION
        // The popular tab sends nt and period instead of the user's sources; every other feed
        // sends s only when the saved sources string is non-empty.
        if (newsType == Constants.TAB_POPULAR) {
            params["nt"] = "popular"
            params["period"] = "72"
        } else {
            val s = SettingsManager.getMySourcesString(mApp!!)
            if (s.isNotEmpty()) {
                params["s"] = s
            }
        }
        newsCall = service.fetchNews(params)
        // Retrofit on Android delivers these callbacks on the main thread, so they can touch views
        // directly.
        newsCall!!.enqueue(object : Callback<Data> {
            override fun onResponse(call: Call<Data>, response: Response<Data>) {
                try {
                    val data = response.body()
                    if (response.isSuccessful) {
                        val settings = data?.settings
                        // A settings block with enabled false stops the feed on any page: the
                        // server's own message and button replace the content, and page is not
                        // advanced.
                        if (settings != null && !settings.enabled) {
                            showError(settings)
                            return
                        }
                        // Passed on even when the body carries no settings block.
                        mApp?.setApiSettings(settings)
                        val list = data?.newsList
                        // A null newsList throws here and is routed to onFailure by the catch
                        // below, so a malformed body is handled like a network failure.
                        newsList?.addAll(list!!)
                        // An empty page turns off load-more; a page of 0 items sets it false, a
                        // page of 20 keeps it true.
                        adapter?.mMoreNewsAvailable = list!!.size > 0
                        adapter?.notifyDataSetChanged()
                        mApp?.loadedNews?.addAll(list!!)
                        // A null bonusList2 adds nothing.
                        mApp?.bonusVideos?.addAll(data!!.bonusList2 ?: emptyList())
                        // Only the first page does the one-time work: caching for the main feed,
                        // the update check and swapping the loader for the list.
                        if (page == 1) {
                            if (mainFeed) {
                                if (list!!.isNotEmpty()) {
                                    // Cached as JSON so the fallback in onFailure can rebuild the
                                    // first page; an empty page keeps the previous cache.
                                    SettingsManager.setLatestNews(
                                        mApp!!,
                                        Gson().toJson(list)
                                    )
                                }
                                if (settings != null && settings.sourcesJson?.isNotEmpty() == true) {
                                    SettingsManager.setSourcesJson(
                                        mApp!!,
                                        settings.sourcesJson
                                    )
                                    // Runs after the new sources JSON is saved, so it sees the
                                    // fresh value.
                                    mApp?.checkSources()
                                }
                                if (settings != null && settings.popularTags?.isNotEmpty() == true) {
                                    SettingsManager.setPopularTags(
                                        mApp!!,
                                        settings.popularTags
                                    )
                                }
                                if (settings != null && settings.website != null) {
                                    SettingsManager.setWebsite(mApp!!, settings.website)
                                }
                            }
                            // Runs on every successful first page, including the one after a
                            // pull-to-refresh.
                            showUpdateDialog()
                            recyclerView.visibility = View.VISIBLE
                            loader.visibility = View.GONE
                        }
                        // The next onLoadMore asks for this value.
                        page++
                    } else {
                        // A non-2xx status takes the same path as a network failure.
                        onFailure(
                            call,
                            Exception("fetchNews(news) response.isSuccessful == false")
                        )
                    }
                } catch (e: Exception) {
                    onFailure(call, e)
                }
            }

            override fun onFailure(call: Call<Data>, t: Throwable) {
                if (call.isCanceled) return // dropped by a pull to refresh
                // The loader is hidden on any failure, but only page 1 changes the screen; a
                // failed later page keeps the list as shown and leaves page where it was.
                loader.visibility = View.GONE
                mApp?.logEvent("fetch_news_list_fail")
                if (isLive) {
                    if (page == 1) {
                        // Only the main feed has a cached first page to fall back on; other feeds
                        // go straight to the error screen.
                        if (mainFeed) {
                            try {
                                val latestLocalNews = SettingsManager.getLatestNews(mApp!!)
                                if (!TextUtils.isEmpty(latestLocalNews)) {
                                    // The TypeToken carries the generic List<News> type to Gson,
                                    // which a plain class literal cannot express.
                                    val listType =
                                        object : TypeToken<List<News>>() {

                                        }.type
                                    val list: ArrayList<News> = Gson().fromJson(latestLocalNews, listType)
                                    if (list.isNotEmpty()) {
                                        mApp?.loadedNews?.addAll(list)
                                        newsList?.addAll(list)
                                        adapter?.mMoreNewsAvailable = false // no load more
                                        adapter?.notifyDataSetChanged()
                                        recyclerView.visibility = View.VISIBLE
                                    } else {
                                        showError(null)
                                    }
                                } else {
                                    showError(null)
                                }
                            } catch (e: Exception) {
                                // A cache that fails to parse is handled like an empty one.
                                showError(null)
                                FirebaseCrashlytics.getInstance().recordException(e)
                                e.printStackTrace()
                            }
                        } else {
                            showError(null)
                        }
                    }
                }
                // Every failure that gets past the cancel check is reported, whether or not a
                // fallback was shown.
                FirebaseCrashlytics.getInstance().recordException(t)
                t.printStackTrace()
            }
        })
    }

    /**
     * Shown when the fifth page is requested, only while mApp.showRateDialog is set and the app is
     * not marked as rated. The flag is cleared before the dialog is built, so a later fifth-page
     * request does not show it again.
     */
    private fun showRateDialog() {
        if (!isLive) return

        if (mApp!!.showRateDialog && !SettingsManager.isRated(mApp!!)) {
            mApp!!.showRateDialog = false
            val builder = AlertDialog.Builder(requireActivity())
            builder.setTitle(getString(R.string.rate_app_dialog_title))
            builder.setMessage(getString(R.string.rate_app_dialog_message, getString(R.string.app_name)))
            builder.setPositiveButton(getString(R.string.rate_app_dialog_positive_btn)
            ) { _, _ ->
                try {
                    val app = mApp ?: (requireActivity().applicationContext as App)
                    if (DeviceInfo.isNetworkAvailable(app)) {
                        // The app is marked as rated only after the store page was opened; no
                        // network, or a failure to start the intent, leaves it unrated.
                        startActivity(Intent(Intent.ACTION_VIEW)
                            .setData(Uri.parse(Constants.PLAY_STORE_MOBILE_URL)))
                        SettingsManager.setRated(requireActivity())
                        mApp?.logEvent("rate_app_yes")
                    } else {
                        Toast.makeText(app, R.string.message_no_internet, Toast.LENGTH_LONG).show()
                        mApp?.logEvent("rate_app_yes_error")
                    }
                } catch (t: Throwable) {
                    val app = mApp ?: (requireActivity().applicationContext as App)
                    Toast.makeText(app,
                        R.string.message_error_no_browser,
                        Toast.LENGTH_LONG).show()
                    mApp?.logEvent("rate_app_yes_error")
                    FirebaseCrashlytics.getInstance().recordException(t)
                    t.printStackTrace()
                }
            }
            builder.setNegativeButton(getString(R.string.rate_app_dialog_negative_btn)
            ) { _, _ ->
                mApp?.logEvent("rate_app_no")
            }
            builder.setNeutralButton(getString(R.string.rate_app_dialog_neutral_btn)
            ) { _, _ ->
                mApp?.logEvent("rate_app_later")
            }
            // Not cancelable, so the user has to pick one of the three buttons, and each button
            // logs the choice.
            builder.setCancelable(false)
            val dialog = builder.create()
            dialog.show()
            // The dialog's views are looked up after show(), once its layout exists, so the app
            // typefaces can be applied.
            val message = dialog.window?.findViewById<TextView>(android.R.id.message) as TextView
            val title = dialog.window?.findViewById<TextView>(R.id.alertTitle) as TextView
            val positiveBtn = dialog.window?.findViewById<Button>(android.R.id.button1) as Button
            val negativeBtn = dialog.window?.findViewById<Button>(android.R.id.button2) as Button
            val neutralBtn = dialog.window?.findViewById<Button>(android.R.id.button3) as Button
            title.typeface = Utils.getTypeface(requireActivity(), "typeface_bold")
            message.typeface = Utils.getTypeface(requireActivity(), "typeface_regular")
            positiveBtn.typeface = Utils.getTypeface(requireActivity(), "typeface_bold")
            negativeBtn.typeface = Utils.getTypeface(requireActivity(), "typeface_bold")
            neutralBtn.typeface = Utils.getTypeface(requireActivity(), "typeface_bold")
        }
    }

    /**
     * Spotlights the search FAB the first time SettingsManager allows the intro for
     * SearchActivity.TAG, and skips the call while another intro is active in the app.
     */
    private fun showIntro() {
        if (mApp != null && mApp!!.isIntroActive) {
            return
        }
        val list = ArrayList<SimpleTarget>()
        val target1Position = IntArray(2)
        val activity = requireActivity()
        if (SettingsManager.shouldLoadIntro(activity, SearchActivity.TAG)) {
            fab.getLocationInWindow(target1Position)
            // Centre of the FAB in window coordinates; a FAB at x 900 with width 56 gives x1 928.
            // This needs the FAB laid out, hence the 1000 ms delay in onActivityCreated.
            val x1 = target1Position[0] + fab.width / 2f
            val y1 = target1Position[1] + fab.height / 2f
            val firstTarget = SimpleTarget.Builder(requireActivity())
                .setPoint(x1, y1)
                .setShape(Circle(120f))
                .setTitle(getString(R.string.label_search_tags))
                .setDescription(getString(R.string.message_intro_search_tags))
                .build()
            list.add(firstTarget)
        }
        // The list holds at most the one FAB target, so it is empty when the intro was already
        // loaded.
        if (list.isNotEmpty()) {
            val spotlight = Spotlight.with(requireActivity())
                .setOverlayColor(R.color.intro_overlay_color)
                .setDuration(100L)
                .setAnimation(DecelerateInterpolator(2f))
                .setTargets(list)
                .setClosedOnTouchedOutside(true)
                .setOnSpotlightStateListener(object : OnSpotlightStateChangedListener {
                    // Sets the app-wide flag that the check at the top reads, so a second intro
                    // cannot start while this one runs.
                    override fun onStarted() {
                        mApp?.isIntroActive = true
                    }

                    override fun onEnded() {
                        mApp?.isIntroActive = false
                    }
                })
            spotlight.start()
            // Marked as loaded as soon as it starts, so it does not return even if it is dismissed
            // at once.
            SettingsManager.setIntroLoaded(requireActivity(), SearchActivity.TAG)
        }
    }

    /**
     * Fills the full-screen message and button. With null settings, the text is a no-internet or
     * server-error message chosen by current connectivity, and the button retries fetchNews. With
     * server settings, their text is shown and the button opens errorButtonActionUrl.
     */
    private fun showError(settings: ApiSettings?) {
        if (!isLive) return

        if (settings == null) {
            val networkAvailable = DeviceInfo.isNetworkAvailable(requireActivity())
            screenMessage.text =
                getString(if (networkAvailable) R.string.message_server_error else R.string.message_no_internet)
            screenMessage.typeface =
                Utils.getTypeface(requireActivity(), "typeface_regular")
            screenMessage.visibility = View.VISIBLE
            reloadButton.text = getString(R.string.message_try_again)
            reloadButton.typeface =
                Utils.getTypeface(requireActivity(), "typeface_regular")
            reloadButton.visibility = View.VISIBLE
            reloadButton.setOnClickListener {
                // networkAvailable was captured when the error was shown, not when the button is
                // tapped.
                mApp?.logEvent(if (networkAvailable) "server_error_reload" else "no_internet_reload")
                screenMessage.visibility = View.GONE
                reloadButton.visibility = View.GONE
                // A failure leaves page unchanged, so this requests the same page again.
                fetchNews()
            }
            return
        }
        screenMessage.text = settings.errorMessage
        screenMessage.typeface =
            Utils.getTypeface(requireActivity(), "typeface_regular")
        screenMessage.visibility = View.VISIBLE
        reloadButton.text = settings.errorButtonText
        reloadButton.typeface =
            Utils.getTypeface(requireActivity(), "typeface_regular")
        reloadButton.visibility = View.VISIBLE
        reloadButton.setOnClickListener {
            try {
                val app = mApp ?: (requireActivity().applicationContext as App)
                if (DeviceInfo.isNetworkAvailable(app)) {
                    startActivity(Intent(Intent.ACTION_VIEW)
                        .setData(Uri.parse(settings.errorButtonActionUrl)))
                    mApp?.logEvent("error_action_news_fragment")
                } else {
                    Toast.makeText(app, R.string.message_no_internet, Toast.LENGTH_LONG).show()
                }
            } catch (t: Throwable) {
                val app = mApp ?: (requireActivity().applicationContext as App)
                Toast.makeText(app,
                    R.string.message_error_no_browser,
                    Toast.LENGTH_LONG).show()
                FirebaseCrashlytics.getInstance().recordException(t)
                t.printStackTrace()
            }
        }
        // Only the settings path hides the loader here; the null path comes from onFailure, which
        // has already hidden it.
        loader.visibility = View.GONE
    }

    @SuppressLint("RestrictedApi")
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        Utils.log(TAG, "onActivityCreated")
        super.onActivityCreated(savedInstanceState)
        if (isLive) {
            newsList = ArrayList<News>()
            adapter = NewsAdapter(mApp ?: (requireActivity().applicationContext as App),
                newsList!!, "news")
            // A display width of 720 sets mLargeScreen; a width of 480 does not.
            adapter!!.mLargeScreen = DeviceInfo.getDisplayWidth(requireActivity()) >= 600
            adapter!!.mOnNewsClickListener = this
            adapter!!.mOnLoadMoreListener = this
            bottomButton.typeface =
                Utils.getTypeface(requireActivity(), "typeface_regular")
            recyclerView.layoutManager = LinearLayoutManager(requireActivity())
            recyclerView.adapter = adapter
            // A pull-to-refresh drops a request in flight, hides an error screen, clears the list
            // and restarts from page 1; the spinner is stopped at once because the loader shows
            // progress instead.
            swipeRefresh.setOnRefreshListener {
                newsCall?.cancel()
                screenMessage.visibility = View.GONE
                reloadButton.visibility = View.GONE
                // Reset before fetchNews so the new request is a fresh first page with the loader
                // shown.
                page = 1
                newsList?.clear()
                adapter?.notifyDataSetChanged()
                fetchNews()
                swipeRefresh.isRefreshing = false
            }
            if (mainFeed) {
                fab.visibility = View.VISIBLE
                recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                    // Any vertical scroll hides a shown FAB; an upward scroll is skipped only when
                    // the FAB is already hidden.
                    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                        if (dy == 0) return
                        if (dy < 0 && !fab.isShown) return
                        fab.hide()
                    }

                    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                        // The FAB comes back whenever scrolling stops.
                        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                            fab.show()
                        }
                        super.onScrollStateChanged(recyclerView, newState)
                    }
                })
                fab.setOnClickListener {
                    if (isLive) {
                        startActivity(Intent(activity, SearchActivity::class.java))
                        mApp?.logEvent("search_from_news_fragment")
                    }
                }
                // Delayed 1000 ms so the FAB has a size and position before showIntro measures it;
                // isLive is checked again because the fragment may no longer be live when this
                // runs.
                fab.postDelayed({
                    if (isLive) {
                        showIntro()
                    }
                }, 1000L)
            }
            if (mainFeed || newsTag.isNotEmpty()) { // other tabs load their news from setUserVisibleHint()
                mApp?.logEvent(TAG, if (mainFeed) newsType else "tag")
                fetchNews()
            }
        }
    }

    /**
     * Play Store links open outside the app after a network check; any other item opens
     * NewsActivity with its id.
     */
    override fun onClick(news: News) {
        if (!isLive) return

        if (news.link.startsWith("https://play.google.com/")) {
            try {
                val app = mApp ?: (requireActivity().applicationContext as App)
                if (DeviceInfo.isNetworkAvailable(app)) {
                    startActivity(Intent(Intent.ACTION_VIEW)
                        .setData(Uri.parse(news.link)))
                    mApp?.logEvent("play_store_from_recycler")
                } else {
                    Toast.makeText(app, R.string.message_no_internet, Toast.LENGTH_LONG).show()
                }
            } catch (t: Throwable) {
                val app = mApp ?: (requireActivity().applicationContext as App)
                Toast.makeText(app,
                    R.string.message_error_no_browser,
                    Toast.LENGTH_LONG).show()
                FirebaseCrashlytics.getInstance().recordException(t)
                t.printStackTrace()
            }
        } else {
            startActivity(Intent(activity, NewsActivity::class.java)
                .putExtra(BaseActivity.NEWS_ID, news.id))
            mApp?.logEvent("article_from_recycler", newsType)
        }
    }

    /**
     * Reads the feed settings before any view exists. Without arguments the defaults stand and
     * this becomes the main feed; a TYPE of Constants.TAB_POPULAR gives mainFeed false, and so
     * does any tag.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        Utils.log(TAG, "onCreate")
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            newsType = arguments?.getString(TYPE) ?: Constants.TAB_NEWS
            newsTag = arguments?.getString(BaseActivity.NEWS_TAG) ?: ""
            mainFeed = newsType == Constants.TAB_NEWS && newsTag.isEmpty()
        }
    }

    @SuppressLint("RestrictedApi")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        Utils.log(TAG, "onCreateView")
        // Binds every lateinit view; fetchNews and showError use them, so neither may run before
        // this.
        val view = inflater.inflate(R.layout.fragment_news, container, false)
        recyclerView = view.findViewById(R.id.news_recycler_view)
        swipeRefresh = view.findViewById(R.id.news_swipe_refresh_layout)
        loader = view.findViewById(R.id.loader)
        bottomButton = view.findViewById(R.id.bottom_btn)
        fab = view.findViewById(R.id.fab)
        screenMessage = view.findViewById(R.id.screen_message)
        reloadButton = view.findViewById(R.id.reload_btn)
        return view
    }

    /**
     * Called by the adapter when more items are wanted; page already points past the last loaded
     * page.
     */
    override fun onLoadMore() {
        fetchNews()
    }

    /**
     * Loads a non-main tab the first time it becomes visible; the main feed and tag feeds have
     * already fetched in onActivityCreated, which sets newsRequested.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        Utils.log(TAG, "setUserVisibleHint $newsType -> $isVisibleToUser")
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisibleToUser && !newsRequested && !mainFeed) {
            mApp?.logEvent(TAG, newsType)
            fetchNews()
        }
    }

    /**
     * Offered after each successful first page while mApp.isLatestVersion() is false. Unlike the
     * rate dialog it sets no flag, so it comes back on every such load.
     */
    private fun showUpdateDialog() {
        if (!isLive) return

        if (!mApp!!.isLatestVersion()) {
            val builder = AlertDialog.Builder(requireActivity())
            builder.setTitle(getString(R.string.update_available_dialog_title))
            builder.setMessage(getString(R.string.update_available_dialog_message, getString(R.string.app_name)))
            builder.setPositiveButton(getString(R.string.update_available_dialog_positive_btn)
            ) { _, _ ->
                try {
                    val app = mApp ?: (requireActivity().applicationContext as App)
                    if (DeviceInfo.isNetworkAvailable(app)) {
                        startActivity(Intent(Intent.ACTION_VIEW)
                            .setData(Uri.parse(Constants.PLAY_STORE_MOBILE_URL)))
                        mApp?.logEvent("update_app_yes")
                    } else {
                        Toast.makeText(app, R.string.message_no_internet, Toast.LENGTH_LONG).show()
                        mApp?.logEvent("update_app_yes_error")
                    }
                } catch (t: Throwable) {
                    val app = mApp ?: (requireActivity().applicationContext as App)
                    Toast.makeText(app,
                        R.string.message_error_no_browser,
                        Toast.LENGTH_LONG).show()
                    mApp?.logEvent("update_app_yes_error")
                    FirebaseCrashlytics.getInstance().recordException(t)
                    t.printStackTrace()
                }
            }
            builder.setNegativeButton(getString(R.string.update_available_dialog_negative_btn)
            ) { _, _ ->
                mApp?.logEvent("update_app_later")
            }
            builder.setCancelable(false)
            val dialog = builder.create()
            dialog.show()
            val message = dialog.window?.findViewById<TextView>(android.R.id.message) as TextView
            val title = dialog.window?.findViewById<TextView>(R.id.alertTitle) as TextView
            val positiveBtn = dialog.window?.findViewById<Button>(android.R.id.button1) as Button
            val negativeBtn = dialog.window?.findViewById<Button>(android.R.id.button2) as Button
            title.typeface = Utils.getTypeface(requireActivity(), "typeface_bold")
            message.typeface = Utils.getTypeface(requireActivity(), "typeface_regular")
            positiveBtn.typeface = Utils.getTypeface(requireActivity(), "typeface_bold")
            negativeBtn.typeface = Utils.getTypeface(requireActivity(), "typeface_bold")
        }
    }
}
