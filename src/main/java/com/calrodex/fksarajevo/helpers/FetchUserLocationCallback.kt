/*
 * Handles the reply to a user fetch whose body is a JSON string. A successful, non-null body is
 * parsed into a User. When both of its coordinates are non-empty, they are joined as "lat,lng" and
 * written to three places: the shared Ref, the caller's preferences editor under "lat_lng", and
 * the app. Every other outcome, including an exception thrown while parsing, goes to onFailure.
 * That method logs an event, hands the app whatever the Ref already held, and records the
 * throwable with Crashlytics.
 */
package com.calrodex.fksarajevo.helpers

import android.content.SharedPreferences
import com.calrodex.fksarajevo.App
import com.calrodex.fksarajevo.models.pojo.User
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson
import kotlin.jvm.internal.Ref
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class FetchUserLocationCallback(private val location: Ref.ObjectRef<String>,
                                private val editor: SharedPreferences.Editor,
                                private val app: App) : Callback<String> {

    override fun onResponse(call: Call<String>, response: Response<String>) {
        try {
            val responseBody = response.body()
            if (responseBody != null) {
                try {
                    if (response.isSuccessful) {
                        val user = Gson().fromJson(responseBody, User::class.java)

                        user?.let {
                            // A User with either coordinate empty leaves the Ref, the preferences
                            // and the app untouched, and onFailure is not called.
                            if (it.latitude.isNotEmpty() && it.longitude.isNotEmpty()) {
                                // For latitude "43.85" and longitude "18.41" this gives
                                // "43.85,18.41".
                                location.element = String.format("%s,%s", it.latitude, it.longitude)

                                editor.putString("lat_lng", location.element).apply()
                                app.setUserLocation(location.element)
                            }
                        }
                    } else {
                        onFailure(call, Exception("fetchUser() response.isSuccessful == false"))
                    }
                } catch (throwable: Throwable) {
                    onFailure(call, throwable)
                }
            } else {
                val exception = Exception("fetchUser() response.body() == null")
                onFailure(call, exception)
            }
        } catch (exception: Exception) {
            onFailure(call, exception)
        }

    }

    override fun onFailure(call: Call<String>, t: Throwable) {
        app.logEvent("fetch_user_fail")
        // The Ref still holds the value the caller put in it, so on failure the app receives that
        // earlier location.
        app.setUserLocation(location.element)
        FirebaseCrashlytics.getInstance().recordException(t)
        t.printStackTrace()
    }
}
