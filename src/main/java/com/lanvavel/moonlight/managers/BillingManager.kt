/*
 * Wraps the Play Billing client for in-app products and reports completed purchases and
 * consumptions to one registered IBillingManager listener. Construction starts the connection.
 * Once setup succeeds and isBillingSupported is true, querySkuDetailsAsync loads the product list
 * into skuDetails and then replays purchases already owned. Purchase results arrive in
 * onPurchasesUpdated, which matches each purchased SKU against the loaded skuDetails before
 * notifying the listener, so the product list has to be loaded first. Products built from the
 * local price table carry an isFake marker, skip the billing flow and go straight to the consume
 * callback.
 */
package com.lanvavel.moonlight.managers

import android.app.Activity
import android.content.Context
import androidx.lifecycle.MutableLiveData
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.lanvavel.moonlight.R
import com.lanvavel.moonlight.models.viewmodels.ApplicationViewModel
import org.json.JSONObject

class BillingManager(val mContext: Context) : PurchasesUpdatedListener, ConsumeResponseListener,
    ApplicationViewModel() {
    /**
     * onPurchasesUpdated fires once per matching SkuDetails of each purchased item, and
     * onConsumeResponse fires only for an OK consume result.
     */
    interface IBillingManager {
        fun onPurchasesUpdated(purchase: Purchase, skuDetail: SkuDetails?)
        fun onConsumeResponse()
    }

    companion object {
        /**
         * Maps each pricing template value to the price used for its locally built product.
         */
        private val pricingTemplateValues = hashMapOf(
            1200 to 3.99,
            1600 to 4.99,
            3800 to 9.99,
            8000 to 19.99,
            20000 to 49.99
        )
        /**
         * For example, 1200 gives refill_ml_pa_aaron_1200.
         */
        fun getInAppProductId(pricingTemplateValue: Int): String {
            return "refill_ml_pa_aaron_${pricingTemplateValue}"
        }
        /**
         * Builds the JSON that SkuDetails parses for a local product; its isFake entry is what
         * purchase checks to bypass the billing flow.
         */
        private fun getFakeJsonSkuDetails(pricingTemplateValue: Int, realPrice: Double): String {
            return "{" +
                    "\"type\" : inapp," +
                    "\"productId\" : ${getInAppProductId(pricingTemplateValue)}," +
                    "\"price\":$realPrice," +
                    "\"title\":\"$pricingTemplateValue PA (${getInAppProductId(pricingTemplateValue)})\"," +
                    "\"isFake\" : \"true\"" +
                    "}"
        }
        /**
         * Built once, on first access, with one SkuDetails per entry of the price table.
         */
        val fakeProducts by lazy {
            pricingTemplateValues.map {
                SkuDetails(getFakeJsonSkuDetails(it.key, it.value))
            }
        }
    }

    private var mListener: IBillingManager? = null
    /**
     * This instance is registered as the purchases listener, so every purchase result comes back
     * through onPurchasesUpdated below.
     */
    private var billingClient: BillingClient = BillingClient
        .newBuilder(mContext)
        .setListener(this)
        .enablePendingPurchases()
        .build()
    internal var isConnectionEstablished = MutableLiveData<Boolean>()
    val skuDetails = MutableLiveData<List<SkuDetails>>()
    /**
     * Set to true only when setup returns OK and to false only on BILLING_UNAVAILABLE; any other
     * setup code leaves it unchanged. querySkuDetailsAsync and purchase do nothing while it is
     * false.
     */
    internal var isBillingSupported : Boolean = false
    internal var isPurchasing : Boolean = false
    internal var productRetrieved = false
    /**
     * The builder is kept as a field so that each query builds its params from the SKU ids in the
     * in_app_products array resource.
     */
    private val params = SkuDetailsParams
            .newBuilder()
            .setSkusList(
                mContext.resources.getStringArray(R.array.in_app_products).asList()
            )
            .setType(BillingClient.SkuType.INAPP)
    private var isConsuming = false

    init {
        startConnection()
    }

    fun setListener(listener: IBillingManager) {
        mListener = listener
    }

    /**
     * Only purchases in the PURCHASED state reach the listener; other states are skipped but still
     * clear isPurchasing.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        if (billingResult.responseCode ==  BillingResponseCode.OK && purchases != null) {
            purchases.forEach {
                if(it.purchaseState == Purchase.PurchaseState.PURCHASED){
                    getSkuFromPurchase(it).forEach { skuDetail ->
                        mListener?.onPurchasesUpdated(it, skuDetail)
                    }
                }
                isPurchasing=false
            }
        } else if (billingResult.responseCode == BillingResponseCode.ITEM_ALREADY_OWNED ){
            // When the item is already owned, the owned in-app purchases are queried and replayed
            // to the listener as if just bought; isPurchasing is cleared only if that query
            // returns OK.
            billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP) { billingResult: BillingResult, purchases: MutableList<Purchase> ->
                if (billingResult.responseCode ==  BillingResponseCode.OK) {
                    purchases.forEach {
                        if(it.purchaseState == Purchase.PurchaseState.PURCHASED){
                            getSkuFromPurchase(it).forEach { skuDetail ->
                                mListener?.onPurchasesUpdated(it, skuDetail)
                            }
                        }
                    }
                    isPurchasing=false
                }
            }
        } else {
            isPurchasing=false
        }
    }

    /**
     * Replays every purchased in-app item to the listener without checking the query's response
     * code, so a purchase not yet consumed is reported again after the products load.
     */
    private fun verifyNonConsumeItems() {
        billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP) { _: BillingResult, purchases: MutableList<Purchase> ->
            purchases.forEach {
                if(it.purchaseState == Purchase.PurchaseState.PURCHASED){
                    getSkuFromPurchase(it).forEach { skuDetail ->
                        mListener?.onPurchasesUpdated(it, skuDetail)
                    }
                }
            }
        }
    }

    /**
     * Collects every loaded SkuDetails whose sku matches any of the purchase's SKUs; it reads
     * skuDetails.value, so it relies on querySkuDetailsAsync having filled it.
     */
    private fun getSkuFromPurchase(purchase: Purchase): List<SkuDetails> {
        val details = mutableListOf<SkuDetails>()
        purchase.skus.forEach { sku ->
            skuDetails.value!!.forEach {
                if(it.sku == sku){
                    details.add(it)
                }
            }
        }
        return details
    }


    /**
     * Called by the billing client after consumeAsync, and directly by purchase for local
     * products; the listener hears only OK results.
     */
    override fun onConsumeResponse(billingResult: BillingResult, purchaseToken: String) {
        if(billingResult.responseCode ==  BillingResponseCode.OK){
            mListener?.onConsumeResponse()
        }
        isConsuming = false
    }

    private fun startConnection(){
        loading.postValue(true)
        // loading stays true until setup finishes or the service disconnects; a disconnect does
        // not trigger a new connection here.
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if(billingResult.responseCode ==  BillingClient.BillingResponseCode.OK){
                    isConnectionEstablished.postValue(true)
                    isBillingSupported = true
                } else if(billingResult.responseCode ==  BillingClient.BillingResponseCode.BILLING_UNAVAILABLE) {
                    isBillingSupported = false
                }
                loading.postValue(false)
            }
            override fun onBillingServiceDisconnected() {
                isConnectionEstablished.postValue(false)
                loading.postValue(false)
            }
        })
    }

    fun querySkuDetailsAsync() {
        if(!isBillingSupported) return
        loading.postValue(true)
        // The response code is not checked, so the posted list can be null when the query fails;
        // owned purchases are replayed right after posting.
        billingClient.querySkuDetailsAsync(
            params.build()
        ) { _: BillingResult, skuDetailsResponse: MutableList<SkuDetails>? ->
            skuDetails.postValue(skuDetailsResponse)
            productRetrieved = true
            loading.postValue(false)
            verifyNonConsumeItems()
        }
    }

    fun purchase(activity: Activity, skuDetails: SkuDetails) {
        if(!isBillingSupported) return
        isPurchasing = true
        // A local product is reported as consumed at once with an OK result, and no billing flow
        // is launched.
        if(JSONObject(skuDetails.originalJson).opt("isFake") == "true"){
            onConsumeResponse(
                BillingResult.newBuilder()
                    .setResponseCode(BillingResponseCode.OK)
                    .build(),
                "test"
            )
        }else {
            val flowParams = BillingFlowParams
                .newBuilder()
                .setSkuDetails(skuDetails)
                .build()
            // The outcome of the flow arrives later in onPurchasesUpdated.
            billingClient.launchBillingFlow(activity, flowParams)
        }
    }

    fun consumeAsync(purchaseToken: String){
        isConsuming = true
        val consumeParams = ConsumeParams
                .newBuilder()
                .setPurchaseToken(purchaseToken)
                .build()
        // Passing this instance as the listener routes the result to onConsumeResponse.
        billingClient.consumeAsync(consumeParams, this)
    }

    fun onDestroy() {
        // startConnection runs only from init, so the client stays disconnected after this call.
        billingClient.endConnection()
    }
}
