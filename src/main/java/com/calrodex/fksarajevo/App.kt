/*
 * Holds app-wide state for the news app and starts its services when the process starts. onCreate
 * brings up MultiDex, Firebase, ads and SettingsManager, then asks the news server for the user's
 * location. Screens read the remote ApiSettings through this class, which turns them into feature
 * flags, the ad, social networks and version checks. Sources are read lazily from saved JSON into
 * a map keyed by source id, and checkSources keeps the user's chosen sources in line with that
 * map. Loaded news and the ad counters live here for every screen to share.
 */
package com.calrodex.fksarajevo

import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import androidx.multidex.MultiDex
import androidx.multidex.MultiDexApplication
import com.calrodex.fksarajevo.helpers.FetchUserLocationCallback
import com.calrodex.fksarajevo.helpers.SettingsManager
import com.calrodex.fksarajevo.helpers.Utils
import com.calrodex.fksarajevo.models.News
import com.calrodex.fksarajevo.models.pojo.Advert
import com.calrodex.fksarajevo.models.pojo.ApiSettings
import com.calrodex.fksarajevo.models.pojo.SocialNetwork
import com.calrodex.fksarajevo.models.pojo.Source
import com.calrodex.fksarajevo.services.AppNetworkService
import com.calrodex.fksarajevo.services.ServiceGenerator
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseApp
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.Collections
import java.util.Locale
import kotlin.jvm.internal.Ref

class App : MultiDexApplication() {

    /**
     * Null until setApiSettings is called, so every flag that depends on it reads as false until
     * then.
     */
    private var apiSettings: ApiSettings? = null
    /**
     * Keyed by Source.source; setSources only adds or replaces entries and never removes old ones.
     */
    private val sources: MutableMap<String, Source> = HashMap()
    val sourcesMap : MutableMap<String, Source>
        get() {
            // lazily fill the sources from the saved json
            if(sources.isEmpty()){
                setSources(SettingsManager.getSourcesJson(this))
            }
            return sources
        }
    var loadedNews : MutableSet<News> = HashSet()
    var bonusVideos : MutableSet<News> = HashSet()
    var location : Location? = null
    var showRateDialog : Boolean = true
    var shareAppDialogCounter : Int = 0

    lateinit var mFBAnalytics: FirebaseAnalytics
    var interstitialAdsCounter = 0
    var isIntroActive: Boolean = false

    val ad: Advert? get() = apiSettings?.advert
    val socialNetworks: List<SocialNetwork> get() = apiSettings?.socialNetworks ?: Collections.emptyList()

    /**
     * A null settings value is never saved, but it still clears the in-memory copy; save=false
     * lets already-saved JSON be loaded back without writing it again.
     */
    fun setApiSettings(settings: ApiSettings?, save: Boolean = true){
        if (settings != null && save) {
            val json = Gson().toJson(settings)
            SettingsManager.setApiSettings(this, json)
        }
        apiSettings = settings
    }

    override fun onCreate() {
        Utils.log(TAG , "onCreate")
        super.onCreate()
        MultiDex.install(this)
        // Must run before initFirebase, because the Firebase getInstance calls there need an
        // initialized FirebaseApp.
        FirebaseApp.initializeApp(this)
        initAds()
        initFirebase()
        SettingsManager.init(this)
        // the user's location, from the one saved before until the news server answers
        val prefs = getSharedPreferences("com.calrodex.fksarajevo", MODE_PRIVATE)
        // An empty string stands for no saved location; the value is wrapped in a mutable holder
        // so FetchUserLocationCallback receives it by reference.
        val latLng = Ref.ObjectRef<String>().apply { element = prefs.getString("lat_lng", "") ?: "" }
        // Enqueued asynchronously, so onCreate returns before the server answers.
        ServiceGenerator.createService(AppNetworkService::class.java).fetchUser()
            .enqueue(FetchUserLocationCallback(latLng, prefs.edit(), this))
    }

    private fun initAds() {
        MobileAds.initialize(this)
    }

    /**
     * If the user has no saved sources, all known sources are added. Otherwise, saved sources that
     * are no longer known are removed. When the known list is empty nothing is removed, so a
     * failed source load cannot wipe the user's choices.
     */
    fun checkSources() {

        val allSources = ArrayList(sourcesMap.keys)
        val mySources = SettingsManager.getMySources(this)
        val mySourcesCopy = HashSet(mySources)

        if (mySources.isEmpty()) {
            for (source in allSources) {
                SettingsManager.addSource(this, source)
            }
        } else if (!allSources.isEmpty()) {
            // Loops over a copy so removals made through SettingsManager cannot change the set
            // while it is being iterated.
            for (source in mySourcesCopy) {
                if (!allSources.contains(source)) {
                    SettingsManager.removeSource(this, source)
                }
            }
        }
    }

    private fun initFirebase() {

        mFBAnalytics = FirebaseAnalytics.getInstance(this)

        val firebaseCrashlytics = com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance()
        firebaseCrashlytics.setCrashlyticsCollectionEnabled(true)

        FirebaseMessaging.getInstance().token
            .addOnCompleteListener { task -> logTokenResult(task) }

        FirebaseMessaging.getInstance().subscribeToTopic(getString(R.string.default_notification_topic))
            .addOnCompleteListener { task -> logSubscribeResult(task) }

        firebaseCrashlytics.setUserId(Utils.getUserId(this))
    }

    /**
     * Synchronized because the sourcesMap getter may call this from any thread that reads sources.
     * Gson parses the whole list before any entry is written, so malformed JSON leaves the map
     * unchanged and is only recorded to Crashlytics.
     */
    @Synchronized
    fun setSources(json: String) {
        if(json.isEmpty()) return
        try {
            val type = object : TypeToken<List<Source>>() {}.type
            val list: List<Source>? = Gson().fromJson(json, type)
            list?.let {
                for (source in list) {
                    sources[source.source] = source
                }
            }
        }catch (ex: Exception){
            val firebaseCrashlytics = com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance()
            firebaseCrashlytics.recordException(ex)
            ex.printStackTrace()
        }
    }

    fun isUpdateAvailable(): Boolean {
        // With no settings the bound is Int.MAX_VALUE, so this returns true. Example: current
        // version 10 and versionCode 12 gives true; 13 and 12 gives false.
        return Utils.getCurrentVersion(this) <= (apiSettings?.versionCode ?: Int.MAX_VALUE)
    }

    fun isLatestVersion(): Boolean {
        return Utils.getCurrentVersion(this) >= (apiSettings?.versionCode ?: Int.MAX_VALUE)
    }

    /**
     * Falls back to the app name when the version check fails or the source is unknown or has no
     * display name.
     */
    fun getDisplaySource(source: String): String {

        if(isUpdateAvailable()){
            val sourceDisplay = sourcesMap[source]?.display
            sourceDisplay?.run {
                return sourceDisplay
            }
        }
        return getString(R.string.app_name)
    }

    fun getSourceIcon(source: String): String {

        if(isUpdateAvailable()){
            val sourceIcon = sourcesMap[source]?.icon
            sourceIcon?.run {
                return sourceIcon
            }
        }
        return ""
    }

    /**
     * Example: logEvent("Open", "Top News") builds "action_open_top news_", which becomes
     * "action_open_top_news_"; the trailing underscore is kept.
     */
    fun logEvent(vararg messages: String) {

        try {
            var event = "action_"
            for (message in messages) event += "%s_".format(message)

            event = event.replace(" ", "_")
            event = event.lowercase(Locale.getDefault())

            Utils.log("$TAG [EVENT]" , "$event")

            mFBAnalytics.logEvent(event, Bundle())

        } catch (ex: Exception) {
            val firebaseCrashlytics = com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance()
            firebaseCrashlytics.recordException(ex)
            ex.printStackTrace()
        }

    }

    /**
     * Expects "lat,lng". Input without a comma or with non-numeric parts throws, and the exception
     * is recorded while the previous location stays.
     */
    fun setUserLocation(latLng: String) {

        if(latLng.isNotEmpty()){
            try {
                val location = Location(LocationManager.NETWORK_PROVIDER)
                location.latitude = latLng.split(",")[0].toDouble()
                location.longitude = latLng.split(",")[1].toDouble()
                Utils.log("$TAG [LOCATION]" , "$location")
                this.location = location
            }
            catch (ex: Exception){
                val firebaseCrashlytics = com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance()
                firebaseCrashlytics.recordException(ex)
                ex.printStackTrace()
            }
        }
    }

    fun setInterstitialAdLoaded() {
        interstitialAdsCounter = 0
    }

    /**
     * Each true call adds one and each false call subtracts one, so the count can go below zero.
     * Starting from 0, the fourth true call returns true, and later calls keep returning true
     * until setInterstitialAdLoaded resets the counter.
     */
    fun shouldLoadInterstitialAds(shouldIncrement: Boolean): Boolean {

        if(shouldIncrement) interstitialAdsCounter++
        else interstitialAdsCounter--

        return (interstitialAdsCounter >= 4 && shouldIncrement)
    }

    fun shouldLoadNativeAds(): Boolean {
        return apiSettings?.nativeAdsEnabled ?: false
    }

    fun shouldLoadInArticleAd(sentenceCounter: Int): Boolean {
        // True for sentence counts 0, 4, 8 and so on.
        return sentenceCounter % 4 == 0
    }

    fun shouldLoadComments(): Boolean {
        return apiSettings?.commentsEnabled ?: false
    }

    /**
     * A linear scan of loadedNews that returns the first item with a matching id, or null.
     */
    fun getNews(newsId: Long?) : News? {
        for (news in loadedNews) {
            if(newsId == news.id){
                return news
            }
        }
        return null
    }

    fun shouldLoadAds(): Boolean {
        return apiSettings?.adsEnabled ?: false
    }

    fun shouldLoadAppOpenAd(): Boolean {
        return apiSettings?.appOpenAdEnabled ?: false
    }

    companion object {

        val TAG: String = App::class.java.simpleName

        /**
         * Only logs the messaging token; on failure it prints the exception and returns.
         */
        private fun logTokenResult(task: Task<String>) {
            if (!task.isSuccessful) {
                Utils.log(TAG, "getInstance failed")
                task.exception?.printStackTrace()
                return
            }
            val token = task.result
            val msg = "token: $token"
            Utils.log(TAG, msg)
        }

        private fun logSubscribeResult(task: Task<Void>) {

            val msg: String = if (task.isSuccessful) "subscribbed" else "subscribbed NOT"
            Utils.log(TAG, msg)
        }
    }

}
