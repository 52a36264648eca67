/*
 * Purchase data sent to the bank API; the purchase token is read out of the original JSON.
 */
package com.lanvavel.moonlight.models.entities

import org.json.JSONObject

data class TransactionDetails(
    val userId: Int,
    val sku: String,
    val country: String,
    val amount: String?,
    val currency: String?,
    val orderId: String,
    val originalJson: String,
    val signature: String
) {
    /**
     * Parses originalJson on every read and gives null when purchaseToken is absent; JSON that
     * cannot be parsed throws.
     */
    val token: String? get() = JSONObject(originalJson).optString("purchaseToken", null)
}
