/*
 * Stand-in for the Facebook SDK's login (Facebook itself can't be reached here): signs in the
 * device's one local account, whose user id is made once and kept, with a fresh token.
 */
package com.facebook.login

import android.app.Activity
import android.content.Context
import com.facebook.AccessToken
import java.util.UUID

class LoginManager private constructor() {
    fun logIn(activity: Activity, permissions: Collection<String>) {
        val prefs = activity.getSharedPreferences("facebook_stand_in", Context.MODE_PRIVATE)
        val userId = prefs.getString("user_id", null) ?: UUID.randomUUID().toString().also {
            prefs.edit().putString("user_id", it).apply()
        }
        AccessToken.setCurrentAccessToken(AccessToken(UUID.randomUUID().toString(), userId))
    }

    fun logOut() = AccessToken.setCurrentAccessToken(null)

    companion object {
        private val sInstance = LoginManager()

        fun getInstance() = sInstance
    }
}
