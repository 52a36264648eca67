/*
 * Starts or ends a Facebook login through the SDK and publishes the current user id and token, or
 * null after logout.
 */
package com.lanvavel.moonlight.models.viewmodels

import android.app.Activity
import androidx.lifecycle.MutableLiveData
import com.facebook.AccessToken
import com.facebook.login.LoginManager
import com.lanvavel.moonlight.models.entities.FacebookInfo

class FacebookViewModel : ApplicationViewModel() {
    val facebookInfo = MutableLiveData<FacebookInfo?>()

    fun login(activity: Activity) {
        LoginManager.getInstance().logIn(activity, listOf("public_profile"))
        // Publishes only a token that already exists when login is requested; with none,
        // facebookInfo stays unchanged. It must be called on the main thread.
        AccessToken.getCurrentAccessToken()?.let { facebookInfo.value = FacebookInfo(it.userId, it.token) }
    }

    fun logout() {
        LoginManager.getInstance().logOut()
        facebookInfo.value = null
    }
}
