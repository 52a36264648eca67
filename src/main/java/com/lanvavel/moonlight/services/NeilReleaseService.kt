package com.lanvavel.moonlight.services

import androidx.lifecycle.MutableLiveData
import com.lanvavel.moonlight.services.api.MoonlightApi
import io.reactivex.schedulers.Schedulers

/**
 * The Neil release event: whether it is on and the levels it adds one more to, as the server tells.
 */
object NeilReleaseService {
    val isActive = MutableLiveData<Boolean?>()
    var activeLevels: List<Int> = emptyList()
    private var mPendingConsume = false

    fun load() {
        MoonlightApi.instance.getNeilRelease().subscribeOn(Schedulers.io()).subscribe({ release ->
            activeLevels = release["levels"].asJsonArray.map { it.asInt }
            isActive.postValue(release["active"].asBoolean)
        }, {})
    }

    fun setPendingConsume(pending: Boolean) {
        mPendingConsume = pending
    }

    fun onConsume() {
        if (!mPendingConsume) return
        mPendingConsume = false
        load()
    }
}
