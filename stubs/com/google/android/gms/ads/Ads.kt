// Stand-in for Google Mobile Ads (no served version has the API the app calls): just the called
// members. No ad service is reached and no ad ever loads.
package com.google.android.gms.ads

import android.content.Context
import android.location.Location

object MobileAds {
    /**
     * Does nothing, unlike the real SDK, which starts initializing.
     */
    fun initialize(@Suppress("UNUSED_PARAMETER") context: Context) {}
}

class AdRequest private constructor(val location: Location?) {
    class Builder {
        private var location: Location? = null
        fun setLocation(location: Location?) = apply { this.location = location }
        fun build() = AdRequest(location)
    }
}

open class AdError(val code: Int, val message: String, val domain: String)

class LoadAdError(code: Int, message: String, domain: String) : AdError(code, message, domain)

abstract class FullScreenContentCallback {
    open fun onAdFailedToShowFullScreenContent(adError: AdError) {}
    open fun onAdShowedFullScreenContent() {}
    open fun onAdDismissedFullScreenContent() {}
}
