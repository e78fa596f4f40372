/*
 * Holds one Retrofit service for the server at baseUrl, with Gson for JSON, and builds it lazily
 * on the first read of instance. Every service built here shares a single OkHttp client. Changing
 * baseUrl drops the cached service, so the next read of instance is built against the new address.
 */
package com.example.aqua.network

import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitClient {
    /**
     * The server's address. By default this machine, where the stand-in in stubs/ listens; the
     * system property aqua.server or a test may point it elsewhere.
     */
    var baseUrl: String = System.getProperty("aqua.server") ?: "http://localhost:8080/"
        set(value) {
            // Services already handed out keep the old address. Only reads of instance after this
            // assignment see the new one.
            field = value
            api = null
        }

    /**
     * Null until instance is first read, and null again after each baseUrl change.
     */
    private var api: ApiService? = null

    /**
     * Returns the cached service when there is one. Otherwise it builds a service from the current
     * baseUrl, caches it and returns it.
     */
    val instance: ApiService
        get() = api ?: Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(getOkHttpClient())
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
            .also { api = it }

    /**
     * Declared after the getter but initialized with the object, so it exists before any read of
     * instance can run. Every baseUrl change keeps using this same client.
     */
    private val okHttpClient = OkHttpClient()

    /** The one client of the app, so its connections are reused; it checks certificates and host names as the platform does. */
    fun getOkHttpClient(): OkHttpClient = okHttpClient
}
