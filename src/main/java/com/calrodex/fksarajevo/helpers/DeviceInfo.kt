/*
 * Stateless helpers that read device and connectivity facts from Android system services and the
 * Build fields. The network and phone-info lookups catch any exception, report it to Crashlytics
 * and return a fallback (false or "n/a"). The width and Wi-Fi lookups let exceptions propagate.
 */
package com.calrodex.fksarajevo.helpers

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.Build
import android.util.DisplayMetrics
import com.google.firebase.crashlytics.FirebaseCrashlytics

object DeviceInfo {

    // Display width in density-independent pixels
    fun getDisplayWidth(activity: Activity): Int {

        val density = activity.resources.displayMetrics.density.toDouble()
        val display = activity.windowManager.defaultDisplay
        val dm = DisplayMetrics()
        display.getMetrics(dm)

        // Raw pixel width divided by density, truncated toward zero; e.g. 1080 px at density 2.625
        // gives 411.43, returned as 411.
        return (dm.widthPixels.toDouble() / density).toInt()
    }

    fun isNetworkAvailable(context: Context):Boolean {
        var isOnline: Boolean

        try {
        val connectivityManager =  context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetworkInfo = connectivityManager.activeNetworkInfo
        // Counts as online only when a default network exists and reports itself connected; a null
        // network info yields false.
        isOnline = (activeNetworkInfo != null && activeNetworkInfo.isConnected)
    } catch (e: Exception) {
        FirebaseCrashlytics.getInstance().recordException(e)
        isOnline = false
        e.printStackTrace()
    }
        return  isOnline
    }

    fun isWifiAvailable(context:Context):Boolean {
        val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        // Reports only whether the Wi-Fi radio is switched on, not whether it is connected to a
        // network.
        return wifiManager.isWifiEnabled
    }

    object PhoneInfo {

        fun getSdk() : String {
            var sdk: String
            try {
                sdk = Build.VERSION.SDK_INT.toString()
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().recordException(e)
                sdk = "n/a"
                e.printStackTrace()
            }

            return sdk
        }

        fun getModel() : String {
            var phoneModel: String
            try {
                // Joins manufacturer and model with a single space.
                phoneModel = Build.MANUFACTURER + " " + Build.MODEL
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().recordException(e)
                phoneModel = "n/a"
                e.printStackTrace()
            }
            return phoneModel
        }

    }

}
