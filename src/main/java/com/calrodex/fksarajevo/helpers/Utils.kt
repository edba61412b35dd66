/*
 * Holds stateless helpers for ids, versions, files, views, fonts, ads, tags and images. The one
 * piece of shared state is a cache of typefaces keyed by name, filled on demand. getUserId keeps
 * its id in SettingsManager, so every caller gets the same value once it exists.
 */
package com.calrodex.fksarajevo.helpers

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.location.Location
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.pm.PackageInfoCompat
import com.google.android.gms.ads.AdRequest
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import java.io.File
import java.util.Locale
import java.util.UUID

object Utils {

    /**
     * Filled only by getTypeface. A name, once loaded, stays in the map for the life of the
     * process.
     */
    private val typefaces = HashMap<String, Typeface>()

    fun log(tag: String, message: String) {
        Log.d(tag, message)
    }

    /** A random id, made once and kept in the settings. */
    fun getUserId(context: Context): String {
        var userId = SettingsManager.getUserId(context)
        // An empty stored value means no id yet. One is generated and saved here, and later calls
        // return the saved one.
        if (userId.isEmpty()) {
            userId = UUID.randomUUID().toString()
            SettingsManager.setUserId(context, userId)
        }
        return userId
    }

    fun getCurrentVersion(context: Context): Long {
        // Returns the version as a Long, built with PackageInfoCompat so it works across platform
        // versions.
        return PackageInfoCompat.getLongVersionCode(context.packageManager.getPackageInfo(context.packageName, 0))
    }

    fun deleteDirectory(dir: File): Boolean {
        // Deletes depth-first, removing children before their parent, because File.delete fails on
        // a directory that is not empty. listFiles returns null for a non-directory or on an I/O
        // error, and then nothing is walked. Only the result for dir itself is returned.
        dir.listFiles()?.forEach { if (it.isDirectory) deleteDirectory(it) else it.delete() }
        return dir.delete()
    }

    fun getTabView(context: Context, title: String): View {
        return AppCompatTextView(context).apply {
            // Uppercased with the device locale's rules.
            text = title.uppercase(Locale.getDefault())
            typeface = getTypeface(context, "typeface_bold")
            gravity = Gravity.CENTER
            setTextColor(Color.WHITE)
        }
    }

    /** "typeface_bold" or "typeface_regular", from the app's assets/fonts. */
    fun getTypeface(context: Context, name: String): Typeface {
        // Maps a name to a font file path, for example "typeface_bold" to
        // "fonts/typeface_bold.ttf". The file is read only on the first request for that name.
        return typefaces.getOrPut(name) { Typeface.createFromAsset(context.assets, "fonts/$name.ttf") }
    }

    fun getAdRequest(location: Location?): AdRequest {
        // A null location builds a request without location.
        return AdRequest.Builder().setLocation(location).build()
    }

    /** A tag as shown: favourite tags are stored with a "*" mark. */
    fun getTabTitle(tag: String): String {
        // For example, "Sarajevo*" becomes "Sarajevo". A tag without the mark is returned
        // unchanged.
        return tag.removeSuffix("*")
    }

    fun loadImageUrl(url: String, imageView: ImageView, centerCrop: Boolean, callback: Callback?) {
        // An empty URL returns without touching the ImageView, so whatever it already shows stays.
        if (url.isEmpty()) return
        val request = Picasso.with(imageView.context).load(url)
        // fit() waits until the view has been measured, and centerCrop then fills it and crops the
        // overflow.
        if (centerCrop) request.fit().centerCrop()
        request.into(imageView, callback)
    }

    fun dpToPx(context: Context, dp: Int): Int {
        // Converts dp to pixels with the display density, for example 8dp at density 2.0 is 16px.
        // toInt truncates, so 8dp at 1.5 gives 12 and 3dp at 1.5 gives 4.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), context.resources.displayMetrics).toInt()
    }
}
