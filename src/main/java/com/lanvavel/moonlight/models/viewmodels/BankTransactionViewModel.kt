/*
 * Sends purchase transactions to the bank API. Notifying a transaction reports whether the bank
 * accepted it, as a one-time event.
 */
package com.lanvavel.moonlight.models.viewmodels

import androidx.lifecycle.MutableLiveData
import com.lanvavel.moonlight.models.entities.Event
import com.lanvavel.moonlight.models.entities.TransactionDetails
import com.lanvavel.moonlight.services.api.BankApi
import com.lanvavel.moonlight.services.api.BankApiService

class BankTransactionViewModel : ApplicationViewModel() {
    /**
     * Whether the bank accepted a notified transaction, with that transaction.
     */
    val transactionSuccess = MutableLiveData<Event<Pair<Boolean, TransactionDetails?>>>()

    /**
     * The result is discarded; only the loading and error states reflect this call.
     */
    fun initTransaction(transaction: TransactionDetails) = call(BankApi.instance.initTransaction(transaction)) {}

    fun notifyTransaction(transaction: TransactionDetails) = call(BankApi.instance.notifyTransaction(transaction)) {
        // Acceptance is read from BankApiService.status after the call, not from the call's
        // result: a status of 200 gives true.
        transactionSuccess.postValue(Event(Pair(BankApiService.status == 200, transaction)))
    }
}
