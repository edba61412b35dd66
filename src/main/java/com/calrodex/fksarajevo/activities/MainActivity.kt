/*
 * Shows a loading message, then either offers a reload button when offline or builds the tabbed
 * pager, optionally after an app-open ad. On the ad path, setupViewPager runs from the
 * load-failed, show-failed and shown callbacks, so the pager appears once the ad is on screen or
 * unavailable. setupViewPager records the app version, attaches custom views to tab positions 0 to
 * 4, optionally shows a website link, and one second later starts showIntroSpotlights. The
 * spotlight tour uses an app-wide flag so tours never overlap. Back presses walk the pager toward
 * position 1 before leaving.
 */
package com.calrodex.fksarajevo.activities

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.Toast
import com.calrodex.fksarajevo.BaseActivity
import com.calrodex.fksarajevo.R
import com.calrodex.fksarajevo.fragments.CommentsFragment
import com.calrodex.fksarajevo.fragments.SettingsFragment
import com.calrodex.fksarajevo.helpers.Constants
import com.calrodex.fksarajevo.helpers.DeviceInfo
import com.calrodex.fksarajevo.helpers.SettingsManager
import com.calrodex.fksarajevo.helpers.Utils
import com.calrodex.fksarajevo.services.AppFragmentPagerAdapter
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.appopen.AppOpenAd
import com.google.android.material.tabs.TabLayout
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.takusemba.spotlight.OnSpotlightStateChangedListener
import com.takusemba.spotlight.Spotlight
import com.takusemba.spotlight.shape.Circle
import com.takusemba.spotlight.target.SimpleTarget
import com.takusemba.spotlight.target.Target
import kotlinx.android.synthetic.main.activity_main.*

class MainActivity: BaseActivity() {

    companion object {
        val TAG = MainActivity::class.java.simpleName
    }

    private fun setupViewPager() {
        updateLastKnownVersion()
        this.view_pager.adapter = AppFragmentPagerAdapter(supportFragmentManager)
        // The limit equals the page count, so every page stays alive once created instead of being
        // rebuilt when swiped away.
        this.view_pager.offscreenPageLimit = this.view_pager.adapter!!.count
        // The pager opens on position 1, the tab that gets the TAB_NEWS view below.
        this.view_pager.currentItem = 1
        // setupWithViewPager rebuilds the tabs from the adapter, so the custom views can only be
        // attached after this call.
        this.tab_layout.setupWithViewPager(this.view_pager)
        // getTabAt returns null for a position the adapter lacks, and the safe call then skips
        // that tab.
        this.tab_layout.getTabAt(0)?.customView = Utils.getTabView(this, Constants.TAB_SETTINGS)
        this.tab_layout.getTabAt(1)?.customView = Utils.getTabView(this, Constants.TAB_NEWS)
        this.tab_layout.getTabAt(2)?.customView = Utils.getTabView(this, Constants.TAB_COMMENTS)
        this.tab_layout.getTabAt(3)?.customView = Utils.getTabView(this, Constants.TAB_POPULAR)
        this.tab_layout.getTabAt(4)?.customView = Utils.getTabView(this, Constants.TAB_VIDEO)
        val website = SettingsManager.getWebsite(this, true)
        // The link stays hidden unless the stored value starts with "http".
        if (website.startsWith("http")) {
            this.website_url.text = website
            this.website_url.typeface = Utils.getTypeface(this, "typeface_bold")
            this.website_url.visibility = View.VISIBLE
            this.website_url.setOnClickListener {
                // If no app can handle ACTION_VIEW, startActivity throws; the catch reports a
                // missing browser and records the error in Crashlytics.
                try {
                    if (DeviceInfo.isNetworkAvailable(this)) {
                        val bIntent = Intent(Intent.ACTION_VIEW)
                        bIntent.data = Uri.parse(website)
                        startActivity(bIntent)
                        mApp.logEvent("web_site_visit")
                    } else {
                        Toast.makeText(this, R.string.message_no_internet, Toast.LENGTH_LONG).show()
                    }
                } catch (t: Throwable) {
                    Toast.makeText(this, R.string.message_error_no_browser, Toast.LENGTH_LONG).show()
                    FirebaseCrashlytics.getInstance().recordException(t)
                    t.printStackTrace()
                }
            }
        }
        // The delay gives the tab views time to be laid out, since showIntroSpotlights reads their
        // positions in the window.
        this.tab_layout.postDelayed({
            showIntroSpotlights()
        },1000)
    }

    // From a position above 1, back steps one page left; from 0 it steps right to 1; only at 1
    // does the activity close. For example, from position 4, back goes to 3, 2, 1 and then exits.
    // `?: 0` binds tighter than the comparison.
    override fun onBackPressed() {
        if(this.view_pager?.currentItem ?: 0 > 1) {
            this.view_pager.currentItem = this.view_pager.currentItem - 1
        } else if(this.view_pager?.currentItem ?: 0 == 0) {
            this.view_pager.currentItem = this.view_pager.currentItem + 1
        } else {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        mApp.logEvent(TAG)
        this.screen_message.text = getString(R.string.message_loading)
        this.screen_message.typeface = Utils.getTypeface(this, "typeface_regular")
        this.screen_message.visibility = View.VISIBLE
        // Connectivity is checked only here, and the reload button retries by recreating the whole
        // activity.
        if(!DeviceInfo.isNetworkAvailable(this)) {
            this.reload_btn.text = getString(R.string.message_try_again)
            this.reload_btn.typeface = Utils.getTypeface(this, "typeface_regular")
            this.reload_btn.visibility = View.VISIBLE
            this.screen_message.text = getString(R.string.message_no_internet)
            this.reload_btn.setOnClickListener {
                mApp.logEvent("no_internet_reload")
                recreate()
            }
        } else {
            when {
                // The ad is loaded only when both app flags allow it; otherwise the pager is built
                // at once.
                mApp.shouldLoadAds() && mApp.shouldLoadAppOpenAd() -> {
                    loadAppOpenAd()
                }
                else -> {
                    setupViewPager()
                }
            }
        }
    }

    fun loadAppOpenAd() {
        AppOpenAd.load(this, getString(R.string.app_open), Utils.getAdRequest(mApp.location), AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT, object: AppOpenAd.AppOpenAdLoadCallback() {
            override fun onAdLoaded(ad: AppOpenAd) {
                ad.fullScreenContentCallback = object: FullScreenContentCallback() {
                    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                        setupViewPager()
                    }

                    override fun onAdShowedFullScreenContent() {
                        setupViewPager()
                    }

                    // Nothing is done here, because the pager was already built when the ad
                    // appeared.
                    override fun onAdDismissedFullScreenContent() {
                    }
                }
                // `this@MainActivity` is needed because a plain `this` here is the load callback
                // object.
                ad.show(this@MainActivity)
            }

            override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                setupViewPager()
            }
        })
    }

    fun updateLastKnownVersion() {
        val currentVersion = Utils.getCurrentVersion(this)
        // The stored version only ever moves upward; a lower current version leaves it unchanged.
        if(currentVersion > SettingsManager.getLastKnownVersion(this)) {
            SettingsManager.setLastKnownVersion(this, currentVersion)
        }
    }

    fun showIntroSpotlights() {
        // dont show spotlight if one is already in progress
        if(mApp.isIntroActive) {
            return
        }
        // One array is reused for both targets, and each target's point is the centre of its tab
        // view in window coordinates. For example, a tab at x=0 with width 200 gives x=100.
        val spLocation = IntArray(2)
        val spTargets = ArrayList<Target>()
        if(SettingsManager.shouldLoadIntro(mApp, SettingsFragment.TAG)) {
            // settings tab
            val settingsTarget = tab_layout.getTabAt(0)?.customView ?: return
            settingsTarget.getLocationInWindow(spLocation)
            val target = SimpleTarget.Builder(this)
                .setPoint(spLocation[0] + settingsTarget.width / 2f, spLocation[1] + settingsTarget.height / 2f)
                .setShape(Circle(120f))
                .setTitle(getString(R.string.label_settings))
                .setDescription(getString(R.string.message_intro_settings))
                .build()
            spTargets.add(target)
        }
        if(SettingsManager.shouldLoadIntro(mApp, CommentsFragment.TAG)) {
            // comments tab
            val commentsTarget = tab_layout.getTabAt(2)?.customView ?: return
            commentsTarget.getLocationInWindow(spLocation)
            val target = SimpleTarget.Builder(this)
                .setPoint(
                    spLocation[0] + commentsTarget.width / 2f,
                    spLocation[1] + commentsTarget.height / 2f
                )
                .setShape(Circle(180f))
                .setTitle(getString(R.string.label_your_comments))
                .setDescription(getString(R.string.message_intro_your_comments))
                .build()
            spTargets.add(target)
        }
        // The overlay starts only if at least one intro is still pending.
        if(spTargets.isNotEmpty()) {
            Spotlight.with(this)
                .setOverlayColor(R.color.intro_overlay_color)
                .setDuration(100L)
                .setAnimation(DecelerateInterpolator(2f))
                .setTargets(spTargets)
                .setClosedOnTouchedOutside(true)
                .setOnSpotlightStateListener(object: OnSpotlightStateChangedListener {
                    // The shared flag makes any later call return early while this tour runs.
                    override fun onStarted() {
                        mApp.isIntroActive = true
                    }
                    override fun onEnded() {
                        mApp.isIntroActive = false
                    }
                }).start()
            // Both intros are marked as loaded when the tour starts, even if only one target was
            // included, so neither will show again.
            SettingsManager.setIntroLoaded(this, SettingsFragment.TAG, CommentsFragment.TAG)
        }
    }

}
