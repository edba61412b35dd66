package com.calrodex.fksarajevo.services

import com.calrodex.fksarajevo.models.Data
import com.calrodex.fksarajevo.models.News
import com.calrodex.fksarajevo.models.pojo.Issue
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.QueryMap

/**
 * Paths resolve against ServiceGenerator.baseUrl plus "/".
 */
interface AppNetworkService {

    /** Lists ("t" = "list") and single news ("t" = "news" with "id"). */
    @GET("api")
    fun fetchNews(@QueryMap params: HashMap<String, String>): Call<Data>

    /** Answers the news with the comment added. */
    @FormUrlEncoded
    @POST("comment")
    fun postComment(@Field("id") newsId: Long, @Field("user") username: String,
                    @Field("message") message: String): Call<News>

    /**
     * The Issue is sent as a JSON body through the Gson converter; the answer body is ignored.
     */
    @POST("issue")
    fun sendIssue(@Body issue: Issue): Call<Void>

    /** The user's location as the JSON of a User. */
    @GET("user")
    fun fetchUser(): Call<String>
}
