/*
 * Launches MainActivity from the launcher intent against the test news server and prints a text
 * picture of the main screen. The picture shows the app name, the tab titles with the current page
 * in brackets, and then either the rows of that page's news list or the screen message. It waits
 * with waitUntil until the list has rows or the message shows, and fails after 10 s otherwise.
 */
package com.calrodex.fksarajevo

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.calrodex.fksarajevo.NewsServerRunner.Companion.waitUntil
import com.calrodex.fksarajevo.activities.MainActivity
import com.google.android.material.tabs.TabLayout
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

/**
 * The README's start: launches the app as its launcher does, against the news server
 * replacement, and prints what the main screen shows. Not part of the test run.
 */
@RunWith(NewsServerRunner::class)
class StartApp {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val activity = Robolectric.buildActivity(MainActivity::class.java,
            app.packageManager.getLaunchIntentForPackage(app.packageName)).setup().get()
        val tabs = activity.findViewById<TabLayout>(R.id.tab_layout)
        val page = activity.findViewById<ViewPager>(R.id.view_pager).currentItem
        val screen = StringBuilder("\n==== ${app.getString(R.string.app_name)} ====\n")
        screen.append((0 until tabs.tabCount).joinToString(" | ") {
            val title = (tabs.getTabAt(it)?.customView as? TextView)?.text ?: ""
            if (it == page) "[$title]" else "$title"
        }).append("\n\n")
        // Fragment pager adapters of the FragmentPagerAdapter kind tag their pages
        // "android:switcher:<pager id>:<position>", which finds the page on screen. If no such
        // fragment exists, the search falls back to the whole window.
        val fragment = activity.supportFragmentManager.findFragmentByTag("android:switcher:${R.id.view_pager}:$page")
        val view = fragment?.view ?: activity.window.decorView
        val list = view.findViewById<RecyclerView>(R.id.news_recycler_view)
        val message = view.findViewById<TextView>(R.id.screen_message)
        // list is null when the view has no news list, and then only a visible message can end the
        // wait.
        waitUntil { (list?.childCount ?: 0) > 0 || message.visibility == View.VISIBLE }
        for (i in 0 until (list?.childCount ?: 0)) {
            val row = list.getChildAt(i)
            val texts = listOf(R.id.item_title, R.id.item_source, R.id.item_date)
                .map { row.findViewById<TextView>(it).text }.filter { it.isNotEmpty() }
            screen.append("* ").append(texts.joinToString(" · ")).append('\n')
        }
        if (message.visibility == View.VISIBLE) screen.append(message.text).append('\n')
        println(screen)
    }
}
