/*
 * Declares the panel server's HTTP endpoints as suspend functions that Retrofit turns into network
 * calls, each decoding its response body into a typed result. Reads use GET with query parameters,
 * and writes use form-encoded POST fields.
 */
package com.lorsalin.tv.data

import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface PanelApi {

    /**
     * Retrofit leaves out a null query parameter, so check("k") sends only key.
     */
    @GET("api/check.php")
    suspend fun check(
        @Query("key") key: String,
        @Query("did") did: String? = null,
        @Query("fp") fp: String? = null
    ): CheckResponse

    @GET("api/announce.php")
    suspend fun announce(): AnnounceResponse

    @GET("api/pay_status.php")
    suspend fun payStatus(
        @Query("key") key: String,
        @Query("order") order: Int
    ): PayStatusResponse

    @FormUrlEncoded
    @POST("api/pay_start.php")
    suspend fun payStart(
        @Field("key") key: String,
        @Field("name") name: String,
        @Field("months") months: String,
        @Field("content") content: String,
        @Field("method") method: String,
        @Field("number") number: String
    ): PayStartResponse

    @FormUrlEncoded
    @POST("api/self_trial.php")
    suspend fun selfTrial(
        @Field("key") key: String,
        @Field("name") name: String,
        @Field("content") content: String
    ): SelfTrialResponse

    /**
     * Null target or code are left out of the form body, so a call with only action and deviceKey
     * sends two fields.
     */
    @FormUrlEncoded
    @POST("api/content_mode.php")
    suspend fun contentMode(
        @Field("action") action: String,
        @Field("device_key") deviceKey: String,
        @Field("target") target: String? = null,
        @Field("code") code: String? = null
    ): ContentModeResponse
}
