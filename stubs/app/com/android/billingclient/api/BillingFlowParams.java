/* Stand-in for the Google Play Billing library (not served here): see BillingClient. */
package com.android.billingclient.api;

/** The product to buy; it is its own builder. */
public final class BillingFlowParams {
    SkuDetails skuDetails;

    public static BillingFlowParams newBuilder() {
        return new BillingFlowParams();
    }

    public BillingFlowParams setSkuDetails(SkuDetails details) {
        skuDetails = details;
        return this;
    }

    public BillingFlowParams build() {
        return this;
    }
}
