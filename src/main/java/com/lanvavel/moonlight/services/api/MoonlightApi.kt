/*
 * Declares the game server's Retrofit routes as RxJava Singles: sign-up and logins yield a
 * Session, the story yields StoryData, and marketing and event routes yield Gson objects or lists
 * that callers read by key.
 */
package com.lanvavel.moonlight.services.api

import com.google.gson.JsonObject
import com.lanvavel.moonlight.models.entities.Session
import com.lanvavel.moonlight.models.entities.StoryData
import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

/**
 * Routes of the game server, relative to ApiService's "v2/" base URL.
 */
interface MoonlightApi {
    /**
     * Values may be null, and BankTest registers with only a first name.
     */
    @POST("users")
    fun register(@Body body: Map<String, String?>): Single<Session>

    @POST("users/login")
    fun login(@Body body: Map<String, String>): Single<Session>

    @POST("users/facebook")
    fun loginFacebook(@Body body: Map<String, String>): Single<Session>

    @GET("story")
    fun getStory(): Single<StoryData>

    @GET("marketing/doubled-levels")
    fun getDoubledLevels(): Single<List<String>>

    @POST("marketing/free-level")
    fun creditFreeLevel(): Single<JsonObject>

    @GET("events/neil-release")
    fun getNeilRelease(): Single<JsonObject>

    @GET("events/birthday")
    fun getBirthday(): Single<JsonObject>

    @POST("events/birthday/free-level")
    fun creditBirthdayFreeLevel(): Single<JsonObject>

    companion object {
        // This is a getter, so every access asks ApiService.api for a new proxy.
        val instance: MoonlightApi get() = ApiService.api.create(MoonlightApi::class.java)
    }
}
