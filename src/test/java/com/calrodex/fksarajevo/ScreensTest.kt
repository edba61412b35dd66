/*
 * Robolectric tests of the other screens against the test news server: article, search, tag list,
 * comments, video and contact, plus the location the app loads at start. start() builds an
 * activity from an intent filled by the extras lambda and drives it to resumed, and the text, type
 * and click helpers act on views by id. Results are checked on screen, on intents Robolectric
 * records instead of starting, and on the server's own state. That state is read back with fetch
 * for news and comments, or from the issues file for contact messages. API settings such as
 * comments are put on the App before the activity starts.
 */
package com.calrodex.fksarajevo

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.View.MeasureSpec.EXACTLY
import android.view.View.MeasureSpec.makeMeasureSpec
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.VideoView
import androidx.recyclerview.widget.RecyclerView
import com.calrodex.fksarajevo.NewsServerRunner.Companion.waitUntil
import com.calrodex.fksarajevo.activities.*
import com.calrodex.fksarajevo.fragments.NewsFragment
import com.calrodex.fksarajevo.helpers.SettingsManager
import com.calrodex.fksarajevo.helpers.Utils
import com.calrodex.fksarajevo.models.News
import com.calrodex.fksarajevo.models.pojo.ApiSettings
import com.calrodex.fksarajevo.services.AppNetworkService
import com.calrodex.fksarajevo.services.ServiceGenerator
import com.google.gson.Gson
import com.google.gson.JsonParser
import java.io.File
import java.net.ServerSocket
import java.util.Date
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(NewsServerRunner::class)
class ScreensTest {
    private val app get() = RuntimeEnvironment.getApplication() as App
    private val prefs get() = app.getSharedPreferences("com.calrodex.fksarajevo", Context.MODE_PRIVATE)
    /**
     * These are the lines the server appended to the issues file. A file that does not exist yet
     * reads as no lines.
     */
    private val issues get() = File(System.getProperty("news_server_issues")).let { if (it.exists()) it.readLines() else listOf() }

    private fun <A : Activity> start(cls: Class<A>, extras: Intent.() -> Unit = {}): A =
        Robolectric.buildActivity(cls, Intent(app, cls).apply(extras)).setup().get()

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()

    private fun RecyclerView.rows(id: Int): List<String> {
        // Laying the list out at 1080 by 20000 pixels makes it attach rows for the whole of these
        // short lists. childCount counts only attached rows, so a list taller than 20000 pixels
        // would be cut short.
        measure(makeMeasureSpec(1080, EXACTLY), makeMeasureSpec(20000, EXACTLY))
        layout(0, 0, 1080, 20000)
        return (0 until childCount).map { getChildAt(it).findViewById<TextView>(id).text.toString() }
    }

    /**
     * Asks the server directly through the app's AppNetworkService for one news item by id.
     * single() throws unless exactly one item comes back.
     */
    private fun fetch(id: Long): News = ServiceGenerator.createService(AppNetworkService::class.java)
        .fetchNews(hashMapOf("t" to "news", "id" to "$id")).execute().body()!!.newsList!!.single()

    /**
     * Builds a news item only in memory. Its comments use the name[::]text[::]milliseconds form
     * that the comment tests rely on.
     */
    private fun news(id: Long, comments: List<String> = listOf(), video: String = "") =
        News(id, "Naslov $id", "klix", "ba", "http://newsapp.example/$id", Date(), "", "Tekst $id", video, ArrayList(comments))

    /**
     * Turns on the API settings the comment tests depend on. A test that skips this sees the form
     * hidden, as commentFormHiddenWhileCommentsDisabled checks.
     */
    private fun enableComments() = app.setApiSettings(Gson().fromJson("""{"enabled":true,"commentsEnabled":true}""", ApiSettings::class.java))

    /** Titles of the ba news with the tag in stubs/news_data.json, newest first. */
    private fun titlesWithTag(tag: String) = JsonParser().parse(File("stubs/news_data.json").readText())
        .asJsonObject["news"].asJsonArray.map { it.asJsonObject }
        .filter { n -> n["region"].asString == "ba" && n["tags"].asJsonArray.any { it.asString == tag } }
        .sortedBy { it["age_hours"].asDouble }.map { it["title"].asString }

    @Test
    fun articleOfLoadedNewsShowsWithoutRequestAndOpensItsComments() {
        enableComments()
        // Id 100 is found in App.loadedNews, so the title and text must already be on screen right
        // after setup, with no wait for the server.
        app.loadedNews.add(news(100))
        val activity = start(NewsActivity::class.java) { putExtra("single_news_id", 100L) }
        assertEquals("Naslov 100", activity.text(R.id.news_title))
        assertEquals("Tekst 100", activity.text(R.id.news_text))
        activity.click(R.id.news_comments_btn)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(CommentsActivity::class.java.name, intent.component!!.className)
        assertEquals(100L, (intent.getSerializableExtra("single_news") as News).id)
    }

    @Test
    fun articleUnknownToAppComesFromServer() {
        val activity = start(NewsActivity::class.java) { putExtra("single_news_id", 2L) }
        // Id 2 is not in loadedNews, so the title arrives later. The expected title is fetched
        // from the server itself rather than written here.
        waitUntil { activity.text(R.id.news_title) == fetch(2).title }
    }

    @Test
    fun articleUnknownToServerIsNotFound() {
        val activity = start(NewsActivity::class.java) { putExtra("single_news_id", 9999L) }
        // An id the server does not know must show the not-found message in place of the title.
        waitUntil { activity.text(R.id.news_title) == app.getString(R.string.message_news_not_found) }
    }

    @Test
    fun typedTagListsOnlyItsNews() {
        val search = start(SearchActivity::class.java)
        search.type(R.id.search_input, "liga prvaka")
        search.click(R.id.search_btn)
        val intent = shadowOf(search).nextStartedActivity
        assertEquals(NewsListActivity::class.java.name, intent.component!!.className)
        assertEquals("liga prvaka", intent.getStringExtra("news_tag"))
        // The recorded intent is started by hand, because Robolectric does not launch the next
        // activity itself.
        val list = Robolectric.buildActivity(NewsListActivity::class.java, intent).setup().get()
        val recycler = list.supportFragmentManager.findFragmentByTag(NewsFragment.TAG)!!
            .requireView().findViewById<RecyclerView>(R.id.news_recycler_view)
        waitUntil { recycler.adapter!!.itemCount > 0 }
        // The expected titles come from the server's data file: ba news with the tag, sorted by
        // age_hours ascending. The list must show the same items in that newest-first order.
        assertEquals(titlesWithTag("liga prvaka"), recycler.rows(R.id.item_title))
    }

    @Test
    fun chosenPopularTagBecomesFavourite() {
        SettingsManager.setPopularTags(app, arrayListOf("transfer", "koševo"))
        val controller = Robolectric.buildActivity(SearchActivity::class.java).setup()
        val popular = controller.get().findViewById<LinearLayout>(R.id.search_popular_tags)
        (0 until popular.childCount).map { popular.getChildAt(it) as TextView }.first { it.text == "transfer" }.performClick()
        assertEquals("transfer", shadowOf(controller.get()).nextStartedActivity.getStringExtra("news_tag"))
        assertTrue(SettingsManager.getFavouriteTags(app).contains("transfer*"))
        controller.pause().resume()
        val favourites = controller.get().findViewById<LinearLayout>(R.id.search_favourite_tags)
        assertEquals(listOf("transfer"), (0 until favourites.childCount).map { (favourites.getChildAt(it) as TextView).text.toString() })
    }

    @Test
    fun emptySearchStartsNothing() {
        val search = start(SearchActivity::class.java)
        search.click(R.id.search_btn)
        // A blank query must start no activity, so nothing is recorded.
        assertNull(shadowOf(search).nextStartedActivity)
    }

    @Test
    fun newsListWithoutTagFinishes() {
        // Without a news_tag extra, the list screen finishes during setup.
        assertTrue(start(NewsListActivity::class.java).isFinishing)
    }

    @Test
    fun commentsAreListedNewestFirst() {
        enableComments()
        val t = System.currentTimeMillis()
        // The comment times are 3000, 1000 and 2000 ms ago and are stored out of order. Sorting by
        // the third field, newest first, must give najnoviji, srednji, stari.
        val n = news(100, listOf("a[::]stari[::]${t - 3000}", "b[::]najnoviji[::]${t - 1000}", "c[::]srednji[::]${t - 2000}"))
        val activity = start(CommentsActivity::class.java) { putExtra("single_news", n) }
        assertEquals(listOf("najnoviji", "srednji", "stari"),
            activity.findViewById<RecyclerView>(R.id.comments_recycler_view).rows(R.id.item_text))
    }

    @Test
    fun commentIsPosted() {
        enableComments()
        // The server's comment list before posting lets the new comment be found as the one extra
        // entry.
        val before = fetch(3).simpleComments
        val activity = start(CommentsActivity::class.java) { putExtra("single_news", fetch(3)) }
        activity.type(R.id.comment_username, "Tester")
        activity.type(R.id.comment_message, "Sjajna vijest")
        activity.click(R.id.comment_send_btn)
        val recycler = activity.findViewById<RecyclerView>(R.id.comments_recycler_view)
        // Posting is asynchronous. One more adapter row shows the reply came back, and the new
        // comment must be the first row.
        waitUntil { recycler.adapter!!.itemCount == before.size + 1 }
        assertEquals("Sjajna vijest", recycler.rows(R.id.item_text).first())
        // On the server the new entry is name, text and a time, so only the start is compared. The
        // app must also store the news id among the user's comments, keep the username, and return
        // RESULT_OK with COMMENT_POSTED set.
        assertTrue(fetch(3).simpleComments.minus(before).single().startsWith("Tester[::]Sjajna vijest[::]"))
        assertTrue(SettingsManager.getMyComments(app).contains("3"))
        assertEquals("Tester", SettingsManager.getMyUsername(app))
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertTrue(shadowOf(activity).resultIntent.getBooleanExtra(BaseActivity.COMMENT_POSTED, false))
    }

    @Test
    fun emptyCommentIsNotSent() {
        enableComments()
        val before = fetch(3).simpleComments
        val activity = start(CommentsActivity::class.java) { putExtra("single_news", fetch(3)) }
        activity.type(R.id.comment_username, "Tester")
        activity.click(R.id.comment_send_btn)
        // A blank message only shows a toast. The short sleep and looper idle give any request
        // time to reach the server before the comment list is compared.
        assertEquals(app.getString(R.string.message_comment_empty), ShadowToast.getTextOfLatestToast())
        Thread.sleep(300)
        shadowOf(activity.mainLooper).idle()
        assertEquals(before, fetch(3).simpleComments)
    }

    @Test
    fun commentFormHiddenWhileCommentsDisabled() {
        val activity = start(CommentsActivity::class.java) { putExtra("single_news", news(100)) }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.comments_form).visibility)
    }

    @Test
    fun videoOfNewsPlays() {
        val url = "http://video.newsapp.example/x.mp4"
        // ShadowVideoView records the URI and play state instead of playing. The test therefore
        // checks that the news video URL was set and that playback was started.
        val activity = start(VideosActivity::class.java) { putExtra("single_news", news(100, video = url)) }
        val video = shadowOf(activity.findViewById<VideoView>(R.id.video_view))
        assertEquals(url, video.videoURIString)
        assertEquals(org.robolectric.shadows.ShadowVideoView.START, video.currentVideoState)
    }

    @Test
    fun contactMessageIsSent() {
        // nanoTime makes the message unique, so a line that an earlier test left in the shared
        // issues file cannot match.
        val message = "Poruka ${System.nanoTime()}"
        val activity = start(ContactUsActivity::class.java)
        activity.type(R.id.contact_message, message)
        activity.click(R.id.contact_send_btn)
        // The screen finishes once the send has completed. The server stores the message as the
        // user id, a tab and the text.
        waitUntil { activity.isFinishing }
        assertTrue(issues.contains("${Utils.getUserId(app)}\t$message"))
    }

    @Test
    fun emptyContactMessageIsNotSent() {
        val before = issues
        val activity = start(ContactUsActivity::class.java)
        activity.click(R.id.contact_send_btn)
        assertEquals(app.getString(R.string.message_contact_empty), ShadowToast.getTextOfLatestToast())
        // This is the same wait as for the empty comment. After it, neither a new issue line nor
        // finishing may have happened.
        Thread.sleep(300)
        shadowOf(activity.mainLooper).idle()
        assertEquals(before, issues)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun locationComesFromServerAndIsSaved() {
        // The app requests the location when it is created, so the test only waits for it. The
        // answer 43.8563, 18.4131 must also be saved as "lat,lng" under lat_lng.
        waitUntil { app.location != null }
        assertEquals(43.8563, app.location!!.latitude, 1e-9)
        assertEquals(18.4131, app.location!!.longitude, 1e-9)
        assertEquals("43.8563,18.4131", prefs.getString("lat_lng", null))
    }

    @Test
    fun failedRequestKeepsSavedLocation() {
        waitUntil { app.location != null } // the request of the start is over
        // The saved value is written after the start request has ended, so that request cannot
        // overwrite it.
        prefs.edit().putString("lat_lng", "1.5,2.5").commit()
        app.location = null
        val url = System.getProperty("news_server_url")
        // Port 0 takes a free port from the system and the socket closes at once, so requests
        // there find nothing listening. onCreate is then rerun while the property points at that
        // port.
        System.setProperty("news_server_url", "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}")
        try {
            app.onCreate()
            waitUntil { app.location != null }
        } finally {
            // Restored in finally, so later tests in the same JVM reach the test server again even
            // if waitUntil times out.
            System.setProperty("news_server_url", url)
        }
        // With the request failed, the location must come from the saved 1.5,2.5, and that saved
        // value must stay unchanged.
        assertEquals(1.5, app.location!!.latitude, 1e-9)
        assertEquals("1.5,2.5", prefs.getString("lat_lng", null))
    }
}
