/* Stand-in for the Google Play Billing library (not served here): see BillingClient. */
package com.android.billingclient.api;

/** A response code; it is its own builder. */
public final class BillingResult {
    private int mResponseCode;

    public static BillingResult newBuilder() {
        return new BillingResult();
    }

    public BillingResult setResponseCode(int responseCode) {
        mResponseCode = responseCode;
        return this;
    }

    public BillingResult build() {
        return this;
    }

    public int getResponseCode() {
        return mResponseCode;
    }
}
