/*
 * Loads the levels with doubled value and credits the free level, posting each result to LiveData
 * that FragmentBankBinding observes.
 */
package com.lanvavel.moonlight.models.viewmodels

import androidx.lifecycle.MutableLiveData
import com.lanvavel.moonlight.services.api.MoonlightApi

class MarketingViewModel : ApplicationViewModel() {
    val doubledLevels = MutableLiveData<List<String>>()
    val freeLevelSuccess = MutableLiveData<Boolean>()

    fun getDoubledLevels() = call(MoonlightApi.instance.getDoubledLevels()) { doubledLevels.postValue(it) }

    /**
     * Posts the "success" field of the response as a Boolean.
     */
    fun freeLevel() = call(MoonlightApi.instance.creditFreeLevel()) { freeLevelSuccess.postValue(it["success"].asBoolean) }
}
