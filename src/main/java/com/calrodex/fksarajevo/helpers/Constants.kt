/*
 * Holds compile-time string constants shared across the app: API identifiers, web and store links,
 * image bucket hosts and tab labels. Some values are built from others.
 */
package com.calrodex.fksarajevo.helpers

object Constants {

    const val API_TAG = "fk sarajevo"
    const val API_REGION = "ba"
    const val API_APP_ID = "com.calrodex.fksarajevo"
    const val PRIVACY_POLICY_URL = "http://newsapp.example/pravila"
    /**
     * The app id is interpolated at compile time, so changing API_APP_ID also changes this store
     * link.
     */
    const val PLAY_STORE_MOBILE_URL = "https://play.google.com/store/apps/details?id=$API_APP_ID"
    const val BASE_URL = "http://newsapp.example"
    /**
     * Derived by concatenating onto BASE_URL, so editing BASE_URL moves this link as well.
     */
    const val APP_WEB_URL = BASE_URL+"/app/fksarajevo"

    const val BASE_URL_OLD = "http://oldnews.example"
    const val BUCKET_IMAGE_OLD = "cdn.oldnews.example"

    const val BUCKET_IMAGE = "cdn.newsapp.example"

    const val TAB_NEWS = "sve vijesti"
    const val TAB_COMMENTS = "komentari"
    const val TAB_POPULAR = "popularno"
    const val TAB_VIDEO = "video"
    const val TAB_SETTINGS = "postavke"

}
