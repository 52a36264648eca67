/* Stand-in for the Google Play Billing library (not served here): see BillingClient. */
package com.android.billingclient.api;

/** The token of the purchase to consume; it is its own builder. */
public final class ConsumeParams {
    String purchaseToken;

    public static ConsumeParams newBuilder() {
        return new ConsumeParams();
    }

    public ConsumeParams setPurchaseToken(String token) {
        purchaseToken = token;
        return this;
    }

    public ConsumeParams build() {
        return this;
    }
}
