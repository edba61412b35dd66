package com.calrodex.fksarajevo

import android.content.Context
import android.net.ConnectivityManager
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.calrodex.fksarajevo.NewsServerRunner.Companion.waitUntil
import com.calrodex.fksarajevo.activities.MainActivity
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(NewsServerRunner::class)
class MainActivityTest {

    private fun start(): MainActivity {
        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    }

    @Test
    fun startShowsFiveTabsOnTheFeed() {
        val activity = start()
        val tabs = activity.findViewById<TabLayout>(R.id.tab_layout)
        val titles = (0 until tabs.tabCount).map { (tabs.getTabAt(it)!!.customView as TextView).text.toString() }
        assertEquals(listOf("POSTAVKE", "SVE VIJESTI", "KOMENTARI", "POPULARNO", "VIDEO"), titles)
        assertEquals(1, activity.findViewById<ViewPager>(R.id.view_pager).currentItem)
        waitUntil { activity.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.news_recycler_view).adapter!!.itemCount > 0 }
        assertTrue(activity.application is App)
    }
}
