package com.lanvavel.moonlight.models.viewmodels

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.lanvavel.moonlight.models.entities.ErrorSpecificCode
import com.lanvavel.moonlight.models.entities.Event
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import org.json.JSONObject
import retrofit2.HttpException

open class ApplicationViewModel : ViewModel() {
    val loading = MutableLiveData<Boolean>()

    /**
     * The server's error code, when it is one of [ErrorSpecificCode], and its message.
     */
    val error = MutableLiveData<Event<Pair<ErrorSpecificCode?, String>>>()

    /**
     * Runs the call on Schedulers.io, with [loading] on while it runs, and hands its result to
     * onResult on that thread, or posts its failure to [error].
     */
    protected fun <T : Any> call(single: Single<T>, onResult: (T) -> Unit) {
        loading.postValue(true)
        single.subscribeOn(Schedulers.io()).subscribe({
            onResult(it)
            loading.postValue(false)
        }, {
            val body = kotlin.runCatching { JSONObject((it as HttpException).response()!!.errorBody()!!.string()) }.getOrNull()
            val code = ErrorSpecificCode.values().find { code -> code.code == body?.optInt("code") }
            error.postValue(Event(code to (body?.optString("message") ?: it.toString())))
            loading.postValue(false)
        })
    }
}
