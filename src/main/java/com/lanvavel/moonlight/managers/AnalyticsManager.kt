package com.lanvavel.moonlight.managers

import android.content.Context
import android.util.Log

/**
 * The analytics service is not rebuilt here: each event is logged.
 */
object AnalyticsManager {
    private const val TAG = "AnalyticsManager"

    fun trackBankReward(context: Context) {
        Log.i(TAG, "bank_reward ${context.packageName}")
    }

    fun trackInAppPurchase(context: Context, currency: String, amount: String) {
        Log.i(TAG, "in_app_purchase ${context.packageName} $amount $currency")
    }
}
