/*
 * Stores the app's settings and small pieces of user data in one private SharedPreferences file;
 * each method opens the file by name and reads or writes one key. Counters, flags and strings are
 * stored as plain values. The comments, sources, archive ids, intro tags and popular tags are
 * string sets, rewritten by removing the key and then putting it again. Favourite tags are kept as
 * a single comma-joined string. Each init call raises the launch counter that the share-dialog,
 * header-website and rated checks read, and then loads any cached API settings into the app.
 */
package com.calrodex.fksarajevo.helpers

import android.content.Context
import android.content.SharedPreferences
import android.text.TextUtils
import com.calrodex.fksarajevo.App
import com.calrodex.fksarajevo.models.pojo.ApiSettings
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson

/**
 * Every setting lives in the single private preferences file "com.calrodex.fksarajevo", so clean()
 * wipes all of them together.
 */
object SettingsManager {
    val TAG = SettingsManager::class.java.simpleName

    /**
     * Raises the counter first, so every check made after init in the same launch sees the new
     * count.
     */
    fun init(app: App) {
        incrementAppOnCounter(app)
        Utils.getCurrentVersion(app)
        Utils.getUserId(app)
        loadApiSettings(app)
    }

    fun setShowNotifications(context: Context, enabled: Boolean) {
        context.getSharedPreferences("com.calrodex.fksarajevo", Context.MODE_PRIVATE).edit()
                .putBoolean("show_notifications", enabled).apply()
    }

    /**
     * True on every fifth count: 5, 10 and 15 give true, while 0 (before the first init) and 7
     * give false.
     */
    fun shouldShowShareAppDialog(context: Context): Boolean {
        val prefs = context.getSharedPreferences("com.calrodex.fksarajevo", Context.MODE_PRIVATE)

        val appOnCounter = getAppOnCounter(prefs)
        return (appOnCounter > 0 && appOnCounter % 5 == 0)
    }

    /**
     * Returns 0 until incrementAppOnCounter has run once.
     */
    fun getAppOnCounter(preferences: SharedPreferences): Int {
        return preferences.getInt("app_on_counter", 0)
    }

    fun setSourcesJson(context: Context, json: String) {
        context.getSharedPreferences("com.calrodex.fksarajevo", Context.MODE_PRIVATE).edit()
                .putString("sources_json", json).apply()
    }

    fun getSourcesJson(context: Context): String {
        return context.getSharedPreferences("com.calrodex.fksarajevo", Context.MODE_PRIVATE).getString("sources_json", "") ?: ""
    }

    /**
     * Adds each given tag to the stored set; a tag that is already present stays only once, since
     * a set holds no duplicates.
     */
    fun setIntroLoaded(context: Context, vararg tags: String) {
        val prefs = context.getSharedPreferences("com.calrodex.fksarajevo", Context.MODE_PRIVATE)
        val intros = prefs.getStringSet("intros", HashSet()) ?: HashSet()
        for (tag in tags) {
            intros.add(tag)
        }

        // The key is removed in one commit and the set is written back in a second.
        prefs.edit().remove("intros").apply()
        prefs.edit().putStringSet("intros", intros).apply()
    }

    /**
     * True until setIntroLoaded has recorded this tag.
     */
    fun shouldLoadIntro(context: Context, tag: String): Boolean {
        val intros = context.getSharedPreferences("com.calrodex.fksarajevo", Context.MODE_PRIVATE).getStringSet("intros", HashSet()) ?: HashSet()
        return !intros.contains(tag)
    }

    /**
     * Reads the current count and writes count + 1, so the first call stores 1.
     */
    fun incrementAppOnCounter(context: Context) {
        val prefs = context.getSharedPreferences("com.calrodex.fksarajevo", Context.MODE_PRIVATE)
        prefs.edit().putInt("app_on_counter", getAppOnCounter(prefs) + 1).apply()
    }

    fun isRated(context: Context): Boolean {
        val prefs = context.getSharedPreferences("com.calrodex.fksarajevo", Context.MODE_PRIVATE)
        // Both conditions must hold: if the flag is set on the eighth launch, this stays false
        // until the counter reaches 11.
        return getAppOnCounter(prefs) > 10 && prefs.getBoolean("app_rated", false)
    }

    fun setWebsite(context: Context, website: String) {
        context.getSharedPreferences("com.calrodex.fksarajevo", Context.MODE_PRIVATE).edit()
                .putString("website", website).apply()
    }

    fun getWebsite(context: Context, isHeader: Boolean): String {
        val prefs = context.getSharedPreferences("com.calrodex.fksarajevo", Context.MODE_PRIVATE)
        if (isHeader) {
            // The header website is only returned on every third app launch
            val appOpenedCount = getAppOnCounter(prefs)
            // A count of 0, 3 or 6 passes; a count of 4 returns an empty string even when a
            // website is stored.
            if (appOpenedCount % 3 != 0) {
                return ""
            }
        }

        return prefs.getString("website", "") ?: ""
    }

    fun setRated(context: Context) {
        context.getSharedPreferences("com.calrodex.fksarajevo", Context.MODE_PRIVATE).edit()
                .putBoolean("app_rated", true).apply()
    }

    fun setUserId(context: Context, userId: String) {
        context.getSharedPreferences("com.calrodex.fksarajevo", Context.MODE_PRIVATE).edit()
                .putString("user_id", userId).apply()
    }

    fun getUserId(context: Context): String {
        return context.getSharedPreferences("com.calrodex.fksarajevo", Context.MODE_PRIVATE).getString("user_id", "") ?: ""
    }

    fun setMyUsername(context: Context, username: String) {
        context.getSharedPreferences("com.calrodex.fksarajevo", Context.MODE_PRIVATE)
                .edit().putString("username", username).apply()
    }

    fun getMyUsername(context: Context): String {
        return context.getSharedPreferences("com.calrodex.fksarajevo",
                Context.MODE_PRIVATE).getString("username", "") ?: ""
    }

    /**
     * Defaults to true, so notifications are shown until setShowNotifications is called with
     * false.
     */
    fun shouldShowNotifications(context: Context): Boolean {
        return context.getSharedPreferences("com.calrodex.fksarajevo", Context.MODE_PRIVATE)
                .getBoolean("show_notifications", true)
    }

    /**
     * Clears every key in the file at once, including the launch counter, the user id and all
     * stored sets, so the counter-based checks start again from 0.
     */
    fun clean(context: Context) {
        context.getSharedPreferences("com.calrodex.fksarajevo", Context.MODE_PRIVATE).edit().clear().apply()
    }

    fun setLastKnownVersion(context: Context, version: Long) {
        context.getSharedPreferences("com.calrodex.fksarajevo", Context.MODE_PRIVATE).edit().putLong("app_version", version).apply()
    }

    fun getLastKnownVersion(context: Context): Long {
        // Returns 0 when no version has been stored.
        return context.getSharedPreferences("com.calrodex.fksarajevo", Context.MODE_PRIVATE).getLong("app_version", 0)
    }

    fun setPopularTags(context: Context, popularTags: ArrayList<String>) {
        // Duplicates in the list collapse in the set, and the list order is not kept.
        val popularTagsHashSet = HashSet<String>(popularTags)
        val prefs = context.getSharedPreferences("com.calrodex.fksarajevo", Context.MODE_PRIVATE)
        prefs.edit().remove("popular_tags").apply()
        prefs.edit().putStringSet("popular_tags", popularTagsHashSet).apply()
    }

    fun addFavouriteTag(context: Context, tag: String) {
        // The check is a substring test on the text form of the popular-tags set. Only a tag whose
        // text appears there is stored; any other tag returns without a change.
        val popularTags = getPopularTags(context).toString()

        if (!popularTags.contains(tag)) {
            return
        }

        val prefs = context.getSharedPreferences("com.calrodex.fksarajevo", Context.MODE_PRIVATE)
        var favouriteTags = prefs.getString("favourite_tags", "") ?: ""
        // Each entry is stored as "tag*," and the newest goes first, so removing the old entry
        // moves a repeated tag to the front. Only a whole entry is removed, not another's ending.
        favouriteTags = ",$favouriteTags".replace(",$tag*,", ",").substring(1)

        // The new entry uses the same trailing-comma form, so "a*," followed by "b*," gives
        // "a*,b*,".
        var updatedTags = "$tag*,$favouriteTags"
        // The trailing comma yields one extra empty piece, so the size exceeds 10 once the string
        // holds ten entries; the text from the last comma onward is then cut.
        val updatedTagsList = updatedTags.split(",")
        if (updatedTagsList.size > 10) {
            updatedTags = updatedTags.substring(0, updatedTags.lastIndexOf(","))
        }

        prefs.edit().putString("favourite_tags", updatedTags).apply()
    }

    fun deleteFavouriteTags(context: Context) {
        val prefs = context.getSharedPreferences("com.calrodex.fksarajevo", Context.MODE_PRIVATE)
        // Stores an empty string rather than removing the key; getFavouriteTags returns an empty
        // list either way.
        prefs.edit().putString("favourite_tags", "").apply()
    }

    fun deleteMyComments(context: Context) {
        val prefs = context.getSharedPreferences("com.calrodex.fksarajevo", Context.MODE_PRIVATE)
        prefs.edit().remove("my_comments").apply()
    }

    fun addComment(context: Context, commentNewsId: String) {
        val prefs = context.getSharedPreferences("com.calrodex.fksarajevo", Context.MODE_PRIVATE)
        // Adding an id that is already present leaves the set unchanged, though the set is still
        // written back.
        val commentsIds = getMyComments(context)

        commentsIds.add(commentNewsId)

        prefs.edit().remove("my_comments").apply()
        prefs.edit().putStringSet("my_comments", commentsIds).apply()
    }

    fun addSource(context: Context, source: String) {
        val prefs = context.getSharedPreferences("com.calrodex.fksarajevo", Context.MODE_PRIVATE)
        val sources = getMySources(context)

        sources.add(source)

        prefs.edit().remove("my_sources").apply()
        prefs.edit().putStringSet("my_sources", sources).apply()
    }

    /**
     * Removing a source that is not stored still rewrites the set, unchanged.
     */
    fun removeSource(context: Context, source: String) {
        val prefs = context.getSharedPreferences("com.calrodex.fksarajevo", Context.MODE_PRIVATE)
        val sources = getMySources(context)

        sources.remove(source)

        prefs.edit().remove("my_sources").apply()
        prefs.edit().putStringSet("my_sources", sources).apply()
    }

    fun addToArchive(context: Context, newsId: Long): Boolean {
        val prefs = context.getSharedPreferences("com.calrodex.fksarajevo", Context.MODE_PRIVATE)
        // Works on a fresh copy of the stored set and returns true only when the id was not yet
        // archived; an id already present is neither written nor reported as new.
        val archiveItems = HashSet(prefs.getStringSet("my_archive", HashSet()) as HashSet<String>)


        if (!archiveItems.contains(newsId.toString())) {
            archiveItems.add(newsId.toString())
            prefs.edit().remove("my_archive").apply()
            prefs.edit().putStringSet("my_archive", archiveItems).apply()
            return true
        }

        return false
    }

    fun setApiSettings(context: Context, json: String) {
        context.getSharedPreferences("com.calrodex.fksarajevo", Context.MODE_PRIVATE).edit()
                .putString("api_settings", json).apply()
    }

    fun getApiSettings(context: Context): String {
        return context.getSharedPreferences("com.calrodex.fksarajevo", Context.MODE_PRIVATE).getString("api_settings", "") ?: ""
    }

    /**
     * An empty stored string is skipped. Any exception from reading or parsing the JSON is
     * recorded with Crashlytics and swallowed, so init goes on.
     */
    fun loadApiSettings(app: App) {
        try {
            val apiSettings = getApiSettings(app)
            if (!TextUtils.isEmpty(apiSettings)) {
                app.setApiSettings(Gson().fromJson(apiSettings, ApiSettings::class.java), false)
            }
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
            e.printStackTrace()
        }

    }

    fun getPopularTags(context: Context): HashSet<String> {
        return context.getSharedPreferences("com.calrodex.fksarajevo", Context.MODE_PRIVATE)
                .getStringSet("popular_tags", HashSet()) as HashSet<String>
    }

    /**
     * Splits the stored string on commas and skips empty pieces, so "b*,a*," gives [b*, a*],
     * newest first and with the "*" kept on each entry.
     */
    fun getFavouriteTags(context: Context): ArrayList<String> {
        val tags = context.getSharedPreferences("com.calrodex.fksarajevo", Context.MODE_PRIVATE).getString("favourite_tags", "") ?: ""
        val list = ArrayList<String>()

        for (tag in tags.split(",")) {
            if (tag.isNotEmpty()) {
                list.add(tag)
            }
        }

        return list
    }

    fun getMyComments(context: Context): HashSet<String> {
        return context.getSharedPreferences("com.calrodex.fksarajevo", Context.MODE_PRIVATE)
                .getStringSet("my_comments", HashSet()) as HashSet<String>
    }

    fun getMySources(context: Context): HashSet<String> {
        return context.getSharedPreferences("com.calrodex.fksarajevo", Context.MODE_PRIVATE)
                .getStringSet("my_sources", HashSet()) as HashSet<String>
    }

    /**
     * Each source is followed by a comma, so {a, b} gives "a,b," and an empty set gives an empty
     * string; the order follows the set's iteration and is not fixed.
     */
    fun getMySourcesString(context: Context) : String {
        val sb = StringBuilder()
        getMySources(context).forEach { sb.append(it).append(",") }
        return sb.toString()

    }

    /**
     * Uses the same format as getMySourcesString, applied to the stored comment ids.
     */
    fun getMyCommentsIdsString(context: Context): String {
        val sb = StringBuilder()
        getMyComments(context).forEach { sb.append(it).append(",") }
        return sb.toString()
    }

    fun setLatestNews(context: Context, json: String) {
        context.getSharedPreferences("com.calrodex.fksarajevo", Context.MODE_PRIVATE).edit()
                .putString("latest_news", json).apply()
    }

    fun getLatestNews(context: Context): String {
        return context.getSharedPreferences("com.calrodex.fksarajevo", Context.MODE_PRIVATE)
                .getString("latest_news", "") ?: ""
    }

    /**
     * Stores the wall-clock time in milliseconds; getLastActive returns 0 if it was never set.
     */
    fun setLastActive(context: Context) {
        context.getSharedPreferences("com.calrodex.fksarajevo", Context.MODE_PRIVATE).edit()
                .putLong("last_active", System.currentTimeMillis())
                .apply()
    }

    fun getLastActive(context: Context): Long {
        return context.getSharedPreferences("com.calrodex.fksarajevo", Context.MODE_PRIVATE)
                .getLong("last_active", 0)
    }
}
