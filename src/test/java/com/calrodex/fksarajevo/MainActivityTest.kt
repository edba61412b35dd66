/*
 * Robolectric tests of the main screen, run by NewsServerRunner so the feed loads from the local
 * test news server. Each test launches MainActivity through launch(), which uses the package's
 * launch intent and drives the activity to resumed with setup(). The tests then check the tabs,
 * the pager, the header link, the offline screen, back navigation, the settings tab and the intro
 * overlay. Tests that need loaded news call feedLoaded, which keeps idling the main looper until
 * the feed list has a row or ten seconds pass. Preferences and API settings are written to the App
 * before launch, because the activity reads them while it is being created.
 */
package com.calrodex.fksarajevo

import android.content.Context
import android.net.ConnectivityManager
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.calrodex.fksarajevo.NewsServerRunner.Companion.waitUntil
import com.calrodex.fksarajevo.activities.MainActivity
import com.calrodex.fksarajevo.fragments.SettingsFragment
import com.calrodex.fksarajevo.helpers.SettingsManager
import com.calrodex.fksarajevo.models.pojo.ApiSettings
import com.google.android.material.tabs.TabLayout
import com.google.firebase.FirebaseApp
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog

@RunWith(NewsServerRunner::class)
class MainActivityTest {

    /**
     * Read on each access rather than stored, since Robolectric gives each test a fresh
     * application.
     */
    private val app: App get() = RuntimeEnvironment.getApplication() as App

    private fun launch(): ActivityController<MainActivity> {
        // The launcher intent gives the activity the same action and category as a real start, and
        // the !! fails the test if no launch intent resolves for the package.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }

    /**
     * Declared as an extension so a test can write activity.feedLoaded(). Through waitUntil it
     * throws "timed out" if the adapter stays empty for 10 s.
     */
    private fun MainActivity.feedLoaded() = waitUntil {
        findViewById<RecyclerView>(R.id.news_recycler_view).adapter!!.itemCount > 0
    }

    @Test
    fun startShowsFiveTabsOnTheFeed() {
        val activity = launch().get()
        val tabs = activity.findViewById<TabLayout>(R.id.tab_layout)
        val titles = (0 until tabs.tabCount).map { (tabs.getTabAt(it)!!.customView as TextView).text.toString() }
        // Titles are read from each tab's custom TextView, not from the tab text. The order also
        // fixes index 1 as the page the pager must start on.
        assertEquals(listOf("POSTAVKE", "SVE VIJESTI", "KOMENTARI", "POPULARNO", "VIDEO"), titles)
        assertEquals(1, activity.findViewById<ViewPager>(R.id.view_pager).currentItem)
        activity.feedLoaded()
    }

    @Test
    fun headerLinksTheWebsiteEveryThirdLaunch() {
        SettingsManager.setWebsite(app, "http://newsapp.example/app/fksarajevo")
        val prefs = app.getSharedPreferences("com.calrodex.fksarajevo", Context.MODE_PRIVATE)
        // The stored launch counter decides whether the header shows the website. A value of 4
        // leaves the link GONE and a value of 3 shows it, so each launch below is checked against
        // the count written just before it.
        prefs.edit().putInt("app_on_counter", 4).apply()
        assertEquals(View.GONE, launch().get().findViewById<View>(R.id.website_url).visibility)
        prefs.edit().putInt("app_on_counter", 3).apply()
        val activity = launch().get()
        val website = activity.findViewById<TextView>(R.id.website_url)
        assertEquals("http://newsapp.example/app/fksarajevo", website.text.toString())
        website.performClick()
        // Clicking the link must start an activity whose data is the website URL. Robolectric
        // records that intent instead of opening anything.
        assertEquals("http://newsapp.example/app/fksarajevo", shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun analyticsAndCrashReportsReachFirebase() {
        assertTrue(FirebaseApp.getApps(app).isNotEmpty())
        app.logEvent("Open", "News Tab")
        // The expected message shows how App.logEvent builds it: "Open" and "News Tab" become
        // "action_open_news_tab_", lowercased, with spaces turned into underscores and a trailing
        // underscore.
        assertTrue(ShadowLog.getLogsForTag("App [EVENT]").any { it.msg == "action_open_news_tab_" })
        // Only checks that recording an exception does not throw once Firebase is initialised.
        FirebaseCrashlytics.getInstance().recordException(Exception("test"))
    }

    @Test
    fun appOpenAdPathBuildsThePagerWithoutAnAd() {
        // With both ad flags on, MainActivity takes the app-open ad path. The AppOpenAd.load in
        // this build always calls onAdFailedToLoad, so the pager must still get all 5 pages after
        // a failed load.
        app.setApiSettings(Gson().fromJson("""{"adsEnabled":true,"appOpenAdEnabled":true}""", ApiSettings::class.java))
        assertEquals(5, launch().get().findViewById<ViewPager>(R.id.view_pager).adapter!!.count)
    }

    @Test
    fun offlineShowsRetryThatRecreates() {
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // A null active network makes the app treat itself as offline at launch.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        val controller = launch()
        val activity = controller.get()
        assertEquals(app.getString(R.string.message_no_internet), activity.findViewById<TextView>(R.id.screen_message).text.toString())
        val retry = activity.findViewById<Button>(R.id.reload_btn)
        assertEquals(View.VISIBLE, retry.visibility)
        assertEquals("Pokušaj ponovo", retry.text.toString())
        // The retry click must recreate the activity. Idling the main looper lets the recreation
        // run, after which the controller holds a different instance.
        retry.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertNotSame(activity, controller.get())
    }

    @Test
    fun backWalksTowardTheFeed() {
        val activity = launch().get()
        val pager = activity.findViewById<ViewPager>(R.id.view_pager)
        pager.currentItem = 3
        // Back from page 3 moves one page toward the feed at index 1, and back from page 0 moves
        // up to 1. Only on the feed itself does back finish the activity.
        activity.onBackPressed()
        assertEquals(2, pager.currentItem)
        pager.currentItem = 0
        activity.onBackPressed()
        assertEquals(1, pager.currentItem)
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun settingsTabSwitchesSourcesAndNotifications() {
        val activity = launch().get()
        activity.feedLoaded()
        activity.findViewById<ViewPager>(R.id.view_pager).currentItem = 0
        // The settings page is found by fragment type after moving the pager to index 0.
        // requireView throws if that fragment's view has not been created yet.
        val settings = activity.supportFragmentManager.fragments.filterIsInstance<SettingsFragment>().first().requireView()
        val sources = settings.findViewById<LinearLayout>(R.id.settings_sources)
        // There is one row per source saved in SettingsManager. The first row's switch starts
        // checked and its tag holds the source key, so a click must drop that key from the saved
        // sources.
        assertEquals(SettingsManager.getMySources(app).size, sources.childCount)
        val switch = sources.getChildAt(0).findViewById<SwitchCompat>(R.id.switch_text)
        assertTrue(switch.isChecked)
        switch.performClick()
        assertFalse(SettingsManager.getMySources(app).contains(switch.tag))
        // One click on the notifications checkbox must leave notifications off in SettingsManager.
        settings.findViewById<CheckBox>(R.id.settings_notifications_checkbox).performClick()
        assertFalse(SettingsManager.shouldShowNotifications(app))
    }

    @Test
    fun introSpotlightsSettingsThenComments() {
        val activity = launch().get()
        // The intro overlay is shown after a delay. One second of looper time lets it be added as
        // the last child of the decor view, with its explanation TextView as the overlay's first
        // child.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val decor = activity.window.decorView as ViewGroup
        val overlay = decor.getChildAt(decor.childCount - 1) as ViewGroup
        val text = overlay.getChildAt(0) as TextView
        assertTrue(text.text.startsWith(app.getString(R.string.label_settings)))
        assertTrue(app.isIntroActive)
        // The overlay reacts only to ACTION_UP. The first touch at (1, 1) moves from the settings
        // explanation to the comments one. The second ends the intro, removes the overlay and
        // stores that the settings intro was seen.
        val touch = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1f, 1f, 0)
        overlay.dispatchTouchEvent(touch)
        assertTrue(text.text.startsWith(app.getString(R.string.label_your_comments)))
        overlay.dispatchTouchEvent(touch)
        assertFalse(app.isIntroActive)
        assertEquals(null, overlay.parent)
        assertFalse(SettingsManager.shouldLoadIntro(app, SettingsFragment.TAG))
    }
}
