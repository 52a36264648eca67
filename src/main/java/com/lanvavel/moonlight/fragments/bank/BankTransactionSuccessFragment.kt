/*
 * Popup confirming a bank operation: it shows reward_received when created as rewarded, and
 * purchase_done otherwise.
 */
package com.lanvavel.moonlight.fragments.bank

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.lanvavel.moonlight.R
import com.lanvavel.moonlight.fragments.CommonPopup

class BankTransactionSuccessFragment : CommonPopup(true) {
    private var mRewarded = false

    companion object {
        /**
         * Without newInstance, mRewarded stays false.
         */
        fun newInstance(rewarded: Boolean) = BankTransactionSuccessFragment().apply { mRewarded = rewarded }
    }

    override fun onCreateContent(inflater: LayoutInflater, container: ViewGroup?): View =
        messageView(getString(if (mRewarded) R.string.reward_received else R.string.purchase_done))
}
