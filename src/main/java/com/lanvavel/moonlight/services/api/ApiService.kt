/*
 * Builds one process-wide Retrofit client for the story API, whose OkHttp interceptor sends each
 * request to the current API host and signs it. Construction reads resource strings from the
 * application context, so the application instance must already exist on first access. Each
 * signature is an HMAC-SHA1 over the public key, method, URL, optional body and timestamp, keyed
 * with the mutable private key; deleteKeys resets both keys to anonymous and removes them from
 * preferences. The Gson parser picks a StoryData subclass from each object's type field.
 * reloadService refreshes the URLs and rebuilds Retrofit around the same client and parser.
 */
package com.lanvavel.moonlight.services.api

import android.annotation.SuppressLint
import android.content.Context
import com.lanvavel.moonlight.AppApplication
import com.lanvavel.moonlight.BuildConfig
import com.lanvavel.moonlight.Config
import com.lanvavel.moonlight.R
import com.lanvavel.moonlight.models.entities.StoryData
import com.lanvavel.moonlight.models.entities.moments.DialogScene
import com.lanvavel.moonlight.models.entities.moments.Null
import com.lanvavel.moonlight.models.entities.moments.Place
import com.lanvavel.moonlight.utils.Signature
import com.google.gson.Gson
import io.gsonfire.GsonFireBuilder
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okio.Buffer
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

@SuppressLint("StaticFieldLeak")
object ApiService {
    /**
     * Read by the interceptor on every request, so a change applies to the next call without
     * rebuilding Retrofit.
     */
    var publicKey = "anonymous"
    var privateKey = "anonymous"
    var storyLine = BuildConfig.STORY_LINE.toString()
    lateinit var api: Retrofit

    private val gsonParser: Gson
    private val httpClient: OkHttpClient
    /**
     * The interceptor takes only host and port from this; the path comes from the base URL
     * Retrofit was built with.
     */
    private var apiUrl = ""
    var assetUrl = ""
    var cguUrl = ""
    var faqUrl = ""
    private var bankUrl = ""

    init {
        val app = AppApplication.instance!!.applicationContext!!
        // Only apiUrl is set here; assetUrl, cguUrl, faqUrl and bankUrl stay empty until
        // reloadService runs.
        apiUrl = app.getString(R.string.api_url) + "v2/"

        httpClient = OkHttpClient.Builder()
            .addInterceptor { chain ->
                val request = chain.request()
                // Initial timestamp in miliseconds from epoch Unix
                val dateInMs = System.currentTimeMillis()
                val builder = request.newBuilder()

                // Need to create a copy of RequestBody to get content stream
                var dataSend: String? = null
                val requestBody = request.body
                if (requestBody != null && requestBody.contentLength() > 0 && request.method !== "GET") {
                    // The body is written into a Buffer so its text can go into the signature
                    // while the original body is still sent.
                    val buffer = Buffer()
                    requestBody.writeTo(buffer)
                    dataSend = buffer.readUtf8()
                }

                val oldUrl = request.url
                val url = apiUrl.toHttpUrl().let { oldUrl.newBuilder().host(it.host).port(it.port).build() }
                builder.url(url)

                // Build string for signature
                val stringSign =
                    "${publicKey}+${request.method}+${url}+${if (dataSend != null) "$dataSend+" else ""}$dateInMs"

                // Falls back to noVersion when the context is missing or the package lookup
                // throws.
                val appVersion = kotlin.runCatching {
                    AppApplication.instance?.applicationContext?.packageManager
                        ?.getPackageInfo(AppApplication.instance?.applicationContext?.packageName ?: "noVersion", 0)
                        ?.versionName ?: "noVersion"
                }.getOrDefault("noVersion")

                // header() replaces any existing value for each name, so these values override
                // headers set on the call itself.
                builder
                    .header("X-Lanvavel-Application", publicKey)
                    .header("X-Lanvavel-Signature", Signature.HMACSHA1(stringSign, privateKey))
                    .header("Content-Type", "application/json; charset=UTF-8")
                    .header("X-Moonlight-Version", Config.MOONLIGHT_VERSION.toString())
                    .header("X-Lanvavel-Timestamp", dateInMs.toString())
                    .header("X-Moonlight-Storyline", storyLine)
                    .header("X-Amoursucre-Platform", "android-$appVersion")

                chain.proceed(builder.build())
            }.readTimeout(Config.REQUEST_TIMEOUT, TimeUnit.SECONDS)
            .connectTimeout(Config.REQUEST_TIMEOUT, TimeUnit.SECONDS)
            .build()

        // Chooses the concrete class from the JSON "type" field; an unknown or missing type
        // deserializes as plain StoryData.
        gsonParser = GsonFireBuilder()
            .registerTypeSelector(StoryData::class.java,{ data ->
                when(data?.asJsonObject?.get("type")?.asString) {
                    "DialogScene" -> return@registerTypeSelector DialogScene::class.java
                    "NullMoment" -> return@registerTypeSelector Null::class.java
                    "Place" -> return@registerTypeSelector Place::class.java
                }
                    return@registerTypeSelector StoryData::class.java
            }).createGsonBuilder()
            .setDateFormat( "yyyy-MM-dd HH:mm:ss")
            .setLenient()
            .create()

        initRetrofit()
    }

    private fun initRetrofit() {
        // reloadService rebuilds this object; callers holding the earlier instance keep its old
        // base URL.
        api =
            Retrofit
                .Builder()
                .baseUrl(apiUrl)
                .addConverterFactory(GsonConverterFactory.create(gsonParser))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .client(httpClient)
                .build()
    }

    private fun updateUrlLocales(ctx: Context) {
        apiUrl = ctx.getString(R.string.api_url) + "v2/"
        assetUrl = ctx.getString(R.string.asset_url)
        cguUrl = ctx.getString(R.string.lanvavel_url) + "legal/conditions"
        bankUrl = ctx.getString(R.string.api_url) + "bma/v1/"
        faqUrl = ctx.getString(R.string.web_url) + "faq"
    }

    fun reloadService(ctx: Context) {
        updateUrlLocales(ctx)
        initRetrofit()
    }

    /**
     * The in-memory keys reset at once, while apply() writes the preference removal
     * asynchronously.
     */
    fun deleteKeys(ctx: Context) {
        publicKey = "anonymous"
        privateKey = "anonymous"

        val editor = ctx.getSharedPreferences("moonlight", Context.MODE_PRIVATE).edit()

        editor.remove(Config.publicKey)
        editor.remove(Config.privateKey)

        editor.apply()
    }
}
