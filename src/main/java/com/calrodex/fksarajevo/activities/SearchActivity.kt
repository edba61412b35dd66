/*
 * Lets the user open the news list for a tag, either typed into the search field or tapped in one
 * of two tag lists. onResume rebuilds the favourite and popular lists every time the screen comes
 * back, so a tag saved by openTag shows up on return. openTag stores the tag as a favourite before
 * starting NewsListActivity with it.
 */
package com.calrodex.fksarajevo.activities

import android.content.Intent
import android.os.Bundle
import android.view.inputmethod.EditorInfo
import android.widget.LinearLayout
import android.widget.TextView
import com.calrodex.fksarajevo.BaseActivity
import com.calrodex.fksarajevo.R
import com.calrodex.fksarajevo.helpers.SettingsManager
import com.calrodex.fksarajevo.helpers.Utils
import kotlinx.android.synthetic.main.activity_search.*

/**
 * Picks a tag, typed or chosen from the favourite and the popular tags, and opens its news.
 */
class SearchActivity : BaseActivity() {

    companion object {
        val TAG = SearchActivity::class.java.simpleName
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)
        mApp.logEvent(TAG)
        search_btn.setOnClickListener { openTag(search_input.text.toString().trim()) }
        // Returns true (event consumed) only for the keyboard's search action. That action clicks
        // the button, so both paths go through the same trim and openTag.
        search_input.setOnEditorActionListener { _, actionId, _ ->
            (actionId == EditorInfo.IME_ACTION_SEARCH).also { if (it) search_btn.performClick() }
        }
    }

    override fun onResume() {
        super.onResume()
        // Favourite tags are shown through getTabTitle, which drops a trailing "*". Popular tags
        // are sorted in String natural order.
        addTags(search_favourite_tags, SettingsManager.getFavouriteTags(this).map { Utils.getTabTitle(it) })
        addTags(search_popular_tags, SettingsManager.getPopularTags(this).sorted())
    }

    private fun addTags(layout: LinearLayout, tags: List<String>) {
        // Cleared first because addTags runs on every onResume; without this, the rows would pile
        // up with each return.
        layout.removeAllViews()
        for (tag in tags) {
            layout.addView(TextView(this).apply {
                text = tag
                typeface = Utils.getTypeface(this@SearchActivity, "typeface_regular")
                textSize = 18f
                // 8dp above and below, converted to pixels for the device density.
                setPadding(0, Utils.dpToPx(this@SearchActivity, 8), 0, Utils.dpToPx(this@SearchActivity, 8))
                setOnClickListener { openTag(tag) }
            })
        }
    }

    private fun openTag(tag: String) {
        // An empty tag, such as a blank search, opens nothing and stores nothing.
        if (tag.isEmpty()) return
        SettingsManager.addFavouriteTag(this, tag)
        startActivity(Intent(this, NewsListActivity::class.java).putExtra(NEWS_TAG, tag))
        mApp.logEvent("search_tag")
    }
}
