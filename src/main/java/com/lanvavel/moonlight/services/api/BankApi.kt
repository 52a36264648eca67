/*
 * Declares the bank's Retrofit routes: both post TransactionDetails as the request body and return
 * the raw response body as an RxJava Single.
 */
package com.lanvavel.moonlight.services.api

import com.lanvavel.moonlight.models.entities.TransactionDetails
import io.reactivex.Single
import okhttp3.ResponseBody
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * Routes of the bank, relative to BankApiService's "bma/v1/" base URL.
 */
interface BankApi {
    @POST("transactions/init")
    fun initTransaction(@Body transaction: TransactionDetails): Single<ResponseBody>

    @POST("transactions/notify")
    fun notifyTransaction(@Body transaction: TransactionDetails): Single<ResponseBody>

    companion object {
        // This is a getter, so every access creates a new proxy from BankApiService.api.
        val instance: BankApi get() = BankApiService.api.create(BankApi::class.java)
    }
}
