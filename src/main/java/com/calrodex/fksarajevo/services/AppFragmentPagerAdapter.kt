package com.calrodex.fksarajevo.services

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.calrodex.fksarajevo.fragments.CommentsFragment
import com.calrodex.fksarajevo.fragments.NewsFragment
import com.calrodex.fksarajevo.fragments.SettingsFragment
import com.calrodex.fksarajevo.fragments.VideosFragment
import com.calrodex.fksarajevo.helpers.Constants

/**
 * The main screen's five tabs in MainActivity's order. The fragments load when setUserVisibleHint
 * tells them they are shown, so the pager keeps that behaviour.
 */
@Suppress("DEPRECATION")
class AppFragmentPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {

    /**
     * Must match getItem: position 4 and anything past it fall to videos.
     */
    override fun getCount(): Int = 5

    /**
     * Called once per position while the FragmentManager keeps that fragment, which it finds by
     * the tag "android:switcher:<pager id>:<position>".
     */
    override fun getItem(position: Int): Fragment = when (position) {
        0 -> SettingsFragment.newInstance()
        1 -> NewsFragment.newInstance(Constants.TAB_NEWS)
        2 -> CommentsFragment.newInstance()
        3 -> NewsFragment.newInstance(Constants.TAB_POPULAR)
        else -> VideosFragment.newInstance()
    }
}
