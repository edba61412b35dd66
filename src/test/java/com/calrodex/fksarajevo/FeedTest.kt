/*
 * Robolectric tests that drive MainActivity against a news server run by NewsServerRunner, with
 * expected values computed from stubs/news_data.json. Each test chooses its server by setting the
 * "news_server_url" system property before launching, and restoreServer puts the live URL back
 * afterwards. Helpers find pager fragments by FragmentPagerAdapter's tag, wait with waitUntil
 * until asynchronous loads land, and bind rows straight through the adapter. Other servers are a
 * changed copy of the JSON, a separate stub file, or a closed local port that refuses connections.
 */
package com.calrodex.fksarajevo

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import com.calrodex.fksarajevo.NewsServerRunner.Companion.waitUntil
import com.calrodex.fksarajevo.activities.*
import com.calrodex.fksarajevo.fragments.CommentsFragment
import com.calrodex.fksarajevo.fragments.VideosFragment
import com.calrodex.fksarajevo.helpers.SettingsManager
import com.calrodex.fksarajevo.models.News
import com.calrodex.fksarajevo.models.pojo.CommentData
import com.calrodex.fksarajevo.services.NewsAdapter
import java.io.File
import java.net.ServerSocket
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(NewsServerRunner::class)
class FeedTest {
    /**
     * Captured when the test instance is built, before any test changes the property.
     */
    private val liveUrl = System.getProperty("news_server_url")
    /**
     * The stub's news objects, used to compute the expected titles, ids and counts.
     */
    private val data = JSONObject(File("stubs/news_data.json").readText()).getJSONArray("news")
        .let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

    @After
    fun restoreServer() {
        // Restored after each test so the next one does not inherit a dead or modified server.
        System.setProperty("news_server_url", liveUrl)
    }

    /**
     * Throws NoSuchElementException if the stub has no news with that id.
     */
    private fun title(id: Int) = data.first { it.getInt("id") == id }.getString("title")

    /**
     * setup() runs the activity through create, start and resume. The property is set first so the
     * first request already goes to the chosen server.
     */
    private fun start(url: String = liveUrl): MainActivity {
        System.setProperty("news_server_url", url)
        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    }

    /**
     * Binds port 0 to get a free port and closes the socket at once, so connections to it are
     * refused and requests fail quickly.
     */
    private fun deadUrl() = "http://127.0.0.1:" + ServerSocket(0).use { it.localPort }

    /**
     * FragmentPagerAdapter tags its fragments "android:switcher:<pager id>:<position>".
     */
    private fun MainActivity.page(pos: Int) =
        supportFragmentManager.findFragmentByTag("android:switcher:${R.id.view_pager}:$pos")

    /** The view [id] inside the pager's fragment at [pos], once that fragment has its view. */
    private fun <V : View> MainActivity.inPage(pos: Int, id: Int): V {
        // The pager creates fragment views asynchronously, so the lookup waits until the view
        // exists.
        waitUntil { page(pos)?.view != null }
        return page(pos)!!.requireView().findViewById(id)
    }

    /**
     * Position 4 is the videos tab, which has its own RecyclerView id; every other tab uses
     * news_recycler_view.
     */
    private fun MainActivity.list(pos: Int) =
        inPage<RecyclerView>(pos, if (pos == 4) R.id.videos_recycler_view else R.id.news_recycler_view)

    /**
     * Waits for the fragment's list first, then switches to the page, which is what makes a lazily
     * loading tab start its request.
     */
    private fun MainActivity.show(pos: Int) = run { list(pos); findViewById<ViewPager>(R.id.view_pager).currentItem = pos }

    /** A row of the list bound at [pos], as the RecyclerView would bind it. */
    @Suppress("UNCHECKED_CAST")
    private fun RecyclerView.row(pos: Int): NewsAdapter.ViewHolder {
        // The unchecked cast lets the same helper bind both NewsAdapter and CommentsAdapter, since
        // both use NewsAdapter.ViewHolder.
        val a = adapter as RecyclerView.Adapter<NewsAdapter.ViewHolder>
        // Each call makes a fresh holder and binds it. Binding the last position also triggers
        // load-more, which the paging tests rely on.
        return a.onCreateViewHolder(this, 0).also { a.onBindViewHolder(it, pos) }
    }

    private fun RecyclerView.filled(): RecyclerView = apply { waitUntil { adapter!!.itemCount > 0 } }

    /**
     * Each call takes the next recorded launch, so successive calls check successive clicks.
     */
    private fun MainActivity.next(): Intent = shadowOf(this).nextStartedActivity

    @Test
    fun feedListsNewestFirstAndOpensNewsOrStoreLink() {
        val a = start()
        val list = a.list(1).filled()
        // The stub's ids 1, 2 and 3 must come first, in that order.
        assertEquals(listOf(title(1), title(2), title(3)), (0..2).map { list.row(it).title.text.toString() })
        assertEquals(listOf("Sport.ba", "Klix.ba"), (0..1).map { list.row(it).source.text.toString() })
        // The second row is id 2, so its click must open NewsActivity with that id.
        list.row(1).itemView.performClick()
        a.next().let {
            assertEquals(NewsActivity::class.java.name, it.component!!.className)
            assertEquals(2L, it.getLongExtra("single_news_id", 0))
        }
        // The seventh row holds id 7. Its click must open the news link with ACTION_VIEW instead
        // of NewsActivity.
        val store = list.row(6)
        assertEquals(title(7), store.title.text.toString())
        store.itemView.performClick()
        a.next().let {
            assertEquals(Intent.ACTION_VIEW, it.action)
            assertEquals(data.first { n -> n.getInt("id") == 7 }.getString("link"), it.dataString)
        }
    }

    @Test
    fun feedLoadsPageTwoAtTheLastRowAndStoresTheSettings() {
        val a = start()
        val list = a.list(1).filled()
        // The first page holds 20 news, and loading it also stores the popular tags and sources
        // from the server settings.
        assertEquals(20, list.adapter!!.itemCount)
        assertTrue(SettingsManager.getPopularTags(a).isNotEmpty())
        assertEquals(setOf("sportba", "klix", "faktor", "index"), SettingsManager.getMySources(a))
        // Binding row 19, the last of 20, requests page two, and the count must reach 23.
        list.row(19)
        waitUntil { list.adapter!!.itemCount == 23 }
    }

    @Test
    fun popularLoadsWhenShownSortedByViewsOfTheLast72Hours() {
        val a = start()
        a.list(1).filled()
        val list = a.list(3)
        // The popular tab stays empty until it is shown, which checks that it loads lazily.
        assertEquals(0, list.adapter!!.itemCount)
        a.show(3)
        list.filled()
        // Expects only region "ba" news younger than 72 hours, with the most viewed one on top.
        val recent = data.filter { it.getString("region") == "ba" && it.getDouble("age_hours") < 72 }
        assertEquals(recent.size, list.adapter!!.itemCount)
        assertEquals(recent.maxByOrNull { it.getInt("views") }!!.getString("title"), list.row(0).title.text.toString())
    }

    @Test
    fun commentsTabListsCommentsNewestFirstAndOpensCommentsOrNews() {
        val a = start()
        a.show(2)
        val list = a.list(2).filled()
        // The field is read by reflection because it is not visible from the test module.
        @Suppress("UNCHECKED_CAST") // internal, so not visible from the test module
        val comments = CommentsFragment::class.java.getDeclaredField("comments")
            .apply { isAccessible = true }.get(a.page(2)) as List<CommentData>
        // The comment dates must already be in descending order.
        assertEquals(comments.map { it.date }.sortedDescending(), comments.map { it.date })
        val row = list.row(0)
        assertEquals(comments[0].message, row.text.text.toString())
        assertEquals(comments[0].news.title, row.title.text.toString())
        // A row click opens CommentsActivity with the whole News, and a title click opens
        // NewsActivity with only its id.
        row.itemView.performClick()
        a.next().let {
            assertEquals(CommentsActivity::class.java.name, it.component!!.className)
            assertEquals(comments[0].news.id, (it.getSerializableExtra("single_news") as News).id)
        }
        row.title.performClick()
        a.next().let {
            assertEquals(NewsActivity::class.java.name, it.component!!.className)
            assertEquals(comments[0].news.id, it.getLongExtra("single_news_id", 0))
        }
    }

    @Test
    fun videosTabListsOnlyVideoNewsAndOpensTheVideo() {
        val a = start()
        a.show(4)
        val list = a.list(4).filled()
        val videos = (a.page(4) as VideosFragment).newsList!!
        // Expects region "ba" news with a non-empty video, youngest first by age_hours.
        val expected = data.filter { it.getString("region") == "ba" && it.getString("video").isNotEmpty() }
            .sortedBy { it.getDouble("age_hours") }
        assertEquals(expected.map { it.getLong("id") }, videos.map { it.id })
        list.row(0).itemView.performClick()
        a.next().let {
            assertEquals(VideosActivity::class.java.name, it.component!!.className)
            assertEquals(videos[0].id, (it.getSerializableExtra("single_news") as News).id)
        }
    }

    /** A server on news_data.json changed by [change]. */
    private fun serverWith(change: (JSONObject) -> Unit): String {
        // Writes the changed JSON to a temp file and starts a new server on it.
        val json = JSONObject(File("stubs/news_data.json").readText()).apply(change)
        val file = File.createTempFile("news_data", ".json").apply { writeText(json.toString()) }
        return NewsServerRunner.startServer(file.path)
    }

    @Test
    fun newerServerVersionAsksForTheUpdate() {
        // A settings versionCode of 2 must bring up the update dialog once the feed has loaded.
        start(serverWith { it.getJSONObject("settings").put("versionCode", 2) }).list(1).filled()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertEquals("Nova verzija", dialog.findViewById<TextView>(R.id.alertTitle).text.toString())
    }

    @Test
    fun askingForPageFiveAsksForARating() {
        val a = start(serverWith { d ->
            val news = d.getJSONArray("news")
            // Adds 80 copies of the first 20 news with ids 100 to 179, giving 100 news, enough for
            // five pages of 20.
            for (i in 0 until 80) news.put(JSONObject(news.getJSONObject(i % 20).toString()).put("id", 100 + i))
        })
        val list = a.list(1).filled()
        for (page in 2..5) {
            list.row(list.adapter!!.itemCount - 1)
            // Each pass binds the last row and waits for page*20 rows or a dialog. By the request
            // for page five, the rating dialog must be showing.
            waitUntil { list.adapter!!.itemCount == page * 20 || ShadowDialog.getLatestDialog() != null }
        }
        assertEquals("Ocijenite aplikaciju", ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.alertTitle).text.toString())
    }

    @Test
    fun offlineFeedShowsTheCachedFirstPageWithoutLoadMore() {
        // The first launch fills the cache. The second launch against a dead server must show
        // those 20 news with load-more turned off.
        start().list(1).filled()
        val list = start(deadUrl()).list(1).filled()
        assertEquals(20, list.adapter!!.itemCount)
        assertFalse((list.adapter as NewsAdapter).mMoreNewsAvailable)
    }

    @Test
    fun disabledSettingsShowTheServerMessageAndButton() {
        // Uses a separate stub whose settings disable the app.
        val a = start(NewsServerRunner.startServer("src/test/resources/disabled_data.json"))
        val message = a.inPage<TextView>(1, R.id.screen_message)
        waitUntil { message.visibility == View.VISIBLE }
        assertEquals("Aplikacija je trenutno u održavanju.", message.text.toString())
        assertEquals("Posjeti web", a.inPage<TextView>(1, R.id.reload_btn).text.toString())
    }

    @Test
    fun failedFirstPageShowsServerErrorAndReloadFillsTheList() {
        val a = start(deadUrl())
        val message = a.inPage<TextView>(1, R.id.screen_message)
        val reload = a.inPage<TextView>(1, R.id.reload_btn)
        waitUntil { message.visibility == View.VISIBLE }
        assertEquals(a.getString(R.string.message_server_error), message.text.toString())
        assertEquals("Pokušaj ponovo", reload.text.toString())
        // Points back to the live server before the reload, since the URL is read for each new
        // request.
        System.setProperty("news_server_url", liveUrl)
        reload.performClick()
        assertEquals(20, a.list(1).filled().adapter!!.itemCount)
        assertEquals(View.GONE, message.visibility)
    }

    @Test
    fun videosPullToRefreshAfterAFailedFirstPageHidesTheError() {
        val a = start(deadUrl())
        a.show(4)
        val message = a.inPage<TextView>(4, R.id.screen_message)
        waitUntil { message.visibility == View.VISIBLE }
        System.setProperty("news_server_url", liveUrl)
        val refresh = a.inPage<SwipeRefreshLayout>(4, R.id.videos_swipe_refresh_layout)
        // The refresh listener is read by reflection, and calling onRefresh acts like a
        // pull-to-refresh gesture.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(refresh) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        a.list(4).filled()
        // After a successful refresh, both the error message and the reload button must be hidden.
        assertEquals(View.GONE, message.visibility)
        assertEquals(View.GONE, a.inPage<View>(4, R.id.reload_btn).visibility)
    }
}
