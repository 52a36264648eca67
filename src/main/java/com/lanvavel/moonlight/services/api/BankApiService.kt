/*
 * Builds a process-wide Retrofit client for the bank API, sending unsigned requests with version,
 * timestamp, storyline and platform headers. The interceptor sends each request to the host and
 * port of bankUrl. It records the last response's HTTP code in status, which every call shares and
 * the next response overwrites. reload recomputes bankUrl and rebuilds Retrofit with a fresh Gson
 * and a new client from the stored builder.
 */
package com.lanvavel.moonlight.services.api

import android.annotation.SuppressLint
import android.content.Context
import com.lanvavel.moonlight.AppApplication
import com.lanvavel.moonlight.BuildConfig
import com.lanvavel.moonlight.Config
import com.lanvavel.moonlight.R
import com.google.gson.Gson
import io.gsonfire.GsonFireBuilder
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

@SuppressLint("StaticFieldLeak")
object BankApiService {
    lateinit var api: Retrofit
    /**
     * Stays 0 until the first response arrives; concurrent calls overwrite it in the order they
     * complete.
     */
    var status: Int = 0
    var bankUrl = ""
    /**
     * Kept as a builder, so each initRetrofit builds a new client with the same interceptor and
     * timeouts.
     */
    private val httpClient: OkHttpClient.Builder
    init {
        val app = AppApplication.instance!!.applicationContext!!
        bankUrl = app.getString(R.string.api_url) + "bma/v1/"

        httpClient = OkHttpClient.Builder()
            .addInterceptor { chain ->
                val request = chain.request()
                // Initial timestamp in miliseconds from epoch Unix
                val dateInMs = System.currentTimeMillis()

                val builder = request.newBuilder()

                val appVersion = kotlin.runCatching {
                    AppApplication.instance?.applicationContext?.packageManager
                        ?.getPackageInfo(AppApplication.instance?.applicationContext?.packageName ?: "", 0)
                        ?.versionName ?: "noVersion"
                }.getOrDefault("noVersion")

                val oldUrl = request.url
                // bankUrl is read on every request, so reload changes the target host at once,
                // even for Retrofit instances built earlier.
                val url = bankUrl.toHttpUrl().let { oldUrl.newBuilder().host(it.host).port(it.port).build() }

                builder.url(url)
                builder
                    .header("Content-Type", "application/json; charset=UTF-8")
                    .header("X-Moonlight-Version", Config.MOONLIGHT_VERSION.toString())
                    .header("X-Lanvavel-Timestamp", dateInMs.toString())
                    .header("X-Moonlight-Storyline", BuildConfig.STORY_LINE.toString())
                    .header("X-Amoursucre-Platform", "android-$appVersion")

                val response = chain.proceed(builder.build())
                // Set only when proceed returns; a thrown network error leaves the previous code
                // in place.
                status = response.code
                response
            }.readTimeout(Config.REQUEST_TIMEOUT, TimeUnit.SECONDS)
            .connectTimeout(Config.REQUEST_TIMEOUT, TimeUnit.SECONDS)

        initRetrofit()
    }

    private fun initRetrofit() {
        val gson = GsonFireBuilder()
            .createGsonBuilder()
            .setLenient()
            .create()

        api =
            Retrofit
                .Builder()
                .baseUrl(bankUrl)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .client(httpClient.build())
                .build()
    }

    fun reload(ctx: Context) {
        bankUrl = ctx.getString(R.string.api_url) + "bma/v1/"
        initRetrofit()
    }
}
