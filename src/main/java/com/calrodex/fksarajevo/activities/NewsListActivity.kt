/*
 * Shows a news list for a single tag passed in the intent under NEWS_TAG. It sets the tag's tab
 * title, in upper case, as the header and adds a NewsFragment to the fragment layout. Without a
 * tag the activity closes at once. Custom slide animations play on entry and on back.
 */
package com.calrodex.fksarajevo.activities

import android.os.Bundle
import com.calrodex.fksarajevo.BaseActivity
import com.calrodex.fksarajevo.R
import com.calrodex.fksarajevo.fragments.NewsFragment
import com.calrodex.fksarajevo.helpers.Utils
import kotlinx.android.synthetic.main.activity_news_list.*
import java.util.Locale

class NewsListActivity: BaseActivity() {

    companion object {
        val TAG = NewsListActivity::class.java.simpleName
    }

    private var newsTag: String? = null

    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_news_list)
        overridePendingTransition(R.anim.enter_screen, R.anim.exit_screen)
        mApp.logEvent(TAG)

        // A missing extras bundle and a missing key both become "", so one emptiness check below
        // covers both.
        newsTag = this.intent.extras?.getString(NEWS_TAG) ?: ""
        if(newsTag?.isEmpty() == true) {
            // The return stops the header and fragment setup after finishing.
            onBackPressed()
            return
        }

        this.header_title.typeface = Utils.getTypeface(this, "typeface_bold")
        // The `!!` cannot fail here, because the field was set to a non-null value above.
        this.header_title.text = Utils.getTabTitle(newsTag!!).uppercase(Locale.getDefault())

        val fr = supportFragmentManager.beginTransaction()
        fr.add(R.id.fragment_layout, NewsFragment.newInstance(newsTag!!, true), NewsFragment.TAG)
        fr.commit()

        // RESULT_OK is set only on this path; the empty-tag exit leaves the default result,
        // RESULT_CANCELED.
        setResult(RESULT_OK)

    }

}
