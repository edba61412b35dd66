/*
 * Builds Retrofit services for the news server. baseUrl is read again on every createService call,
 * so changing the "news_server_url" system property takes effect for the next request. The scalars
 * converter is added before Gson so a Call<String> such as fetchUser gets the raw body. Everything
 * else is parsed by one shared Gson that reads and writes Date as epoch milliseconds.
 */
package com.calrodex.fksarajevo.services

import android.os.Handler
import android.os.Looper
import com.calrodex.fksarajevo.helpers.Constants
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type
import java.util.Date
import java.util.concurrent.Executor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

object ServiceGenerator {

    /** The news server: the system property "news_server_url" when set, else Constants.BASE_URL. */
    val baseUrl: String
        get() = System.getProperty("news_server_url") ?: Constants.BASE_URL

    /**
     * Created once and shared by every service built here.
     */
    private val gson = GsonBuilder().registerTypeAdapter(Date::class.java, JsonDateTypeAdapter()).create()

    fun <S> createService(serviceClass: Class<S>): S {
        return Retrofit.Builder()
            .baseUrl("$baseUrl/")
            .addConverterFactory(ScalarsConverterFactory.create())
            .addConverterFactory(GsonConverterFactory.create(gson))
            // the callers touch views, so their callbacks run on the main thread
            .callbackExecutor(Executor { Handler(Looper.getMainLooper()).post(it) })
            .build()
            .create(serviceClass)
    }

    /** Dates travel as epoch milliseconds. */
    class JsonDateTypeAdapter : JsonSerializer<Date>, JsonDeserializer<Date> {
        /**
         * A Date is written as its millisecond count, for example Date(1000) becomes 1000.
         */
        override fun serialize(src: Date, typeOfSrc: Type, context: JsonSerializationContext): JsonElement =
            JsonPrimitive(src.time)

        /**
         * asLong throws when the JSON value is not a number, and Gson then fails the whole
         * response.
         */
        override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): Date =
            Date(json.asLong)
    }
}
