package com.lanvavel.moonlight.models.viewmodels

import androidx.lifecycle.MutableLiveData
import com.google.gson.JsonObject
import com.lanvavel.moonlight.services.api.MoonlightApi

class VampireBirthdayViewModel : ApplicationViewModel() {
    /**
     * The server's birthday state: "freeLevel", and the languages of the "oneMore" and
     * "simplePromo" offers.
     */
    val birthday = MutableLiveData<JsonObject>()
    val freeLevelCredited = MutableLiveData<Boolean>()

    fun getBirthday() = call(MoonlightApi.instance.getBirthday()) { birthday.postValue(it) }

    fun creditFreeLevel() = call(MoonlightApi.instance.creditBirthdayFreeLevel()) {
        birthday.postValue(it)
        freeLevelCredited.postValue(true)
    }
}
