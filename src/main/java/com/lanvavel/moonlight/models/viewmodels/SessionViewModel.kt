/*
 * Logs a player in by email, by Facebook or through quick registration. Each call posts the
 * returned Session to sessionData, on which the activity waits, and failures go to the inherited
 * error state.
 */
package com.lanvavel.moonlight.models.viewmodels

import androidx.lifecycle.MutableLiveData
import com.lanvavel.moonlight.models.entities.FacebookInfo
import com.lanvavel.moonlight.models.entities.Session
import com.lanvavel.moonlight.services.api.MoonlightApi

class SessionViewModel : ApplicationViewModel() {
    val sessionData = MutableLiveData<Session?>()

    fun login(email: String, password: String) =
        call(MoonlightApi.instance.login(mapOf("email" to email, "password" to password))) { sessionData.postValue(it) }

    /**
     * With no Facebook info, both Facebook fields are sent as null.
     */
    fun fastRegister(firstName: String, facebook: FacebookInfo? = null) = call(
        MoonlightApi.instance.register(
            mapOf("firstName" to firstName, "facebookId" to facebook?.userId, "facebookToken" to facebook?.accessToken)
        )
    ) { sessionData.postValue(it) }

    fun loginFacebook(userId: String, accessToken: String) =
        call(MoonlightApi.instance.loginFacebook(mapOf("userId" to userId, "accessToken" to accessToken))) { sessionData.postValue(it) }
}
