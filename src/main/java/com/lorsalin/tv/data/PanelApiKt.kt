/*
 * Builds a PanelApi by giving Retrofit a logging OkHttp client, a Gson JSON converter and
 * PanelConfig.BASE_URL.
 */
@file:JvmName("PanelApiKt")

package com.lorsalin.tv.data

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/** Panel ka Retrofit client banao. */
fun createPanelApi(): PanelApi {
    // BASIC logs only request and response lines, without headers or bodies.
    val log = HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.BASIC }
    val client = OkHttpClient.Builder().addInterceptor(log).build()
    return Retrofit.Builder()
        .baseUrl(PanelConfig.BASE_URL)
        .client(client)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(PanelApi::class.java)
}
