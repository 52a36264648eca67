/*
 * Stand-in for the Google Play Billing library (not served here): a store on the device that
 * connects at once, sells the products of its own console list, keeps owned purchases until they
 * are consumed, and answers on the main thread. It takes no payment: a billing flow ends with
 * USER_CANCELED while purchaseState is UNSPECIFIED_STATE, which only a test changes.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import org.json.JSONException;
import org.json.JSONObject;

public class BillingClient {
    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
    }

    /** The store console's products: id, title, price, price in micros. */
    private static final Object[][] CONSOLE = {
        {"refill_ml_pa_aaron_1200", "1200 PA", "€3.99", 3_990_000L},
        {"refill_ml_pa_aaron_1600", "1600 PA", "€4.99", 4_990_000L},
        {"refill_ml_pa_aaron_3800", "3800 PA", "€9.99", 9_990_000L},
        {"refill_ml_pa_aaron_8000", "8000 PA", "€19.99", 19_990_000L},
        {"refill_ml_pa_aaron_20000", "20000 PA", "€49.99", 49_990_000L},
    };

    /** The state the store gives the next purchase; UNSPECIFIED_STATE: the player does not pay. */
    public static int purchaseState = Purchase.PurchaseState.UNSPECIFIED_STATE;
    /**
     * Owned purchases live only in this process's memory and are shared by every client, so they
     * are gone after a restart, while Google Play keeps them on the account.
     */
    private static final List<Purchase> OWNED = Collections.synchronizedList(new ArrayList<>());

    private final Handler mMain = new Handler(Looper.getMainLooper());
    private PurchasesUpdatedListener mListener;

    public static BillingClient newBuilder(Context context) {
        return new BillingClient();
    }

    public BillingClient setListener(PurchasesUpdatedListener listener) {
        mListener = listener;
        return this;
    }

    public BillingClient enablePendingPurchases() {
        return this;
    }

    /**
     * Checks nothing, unlike the library, which throws when no purchases listener has been set.
     */
    public BillingClient build() {
        return this;
    }

    public void startConnection(BillingClientStateListener listener) {
        // Reports OK at once and never calls onBillingServiceDisconnected, where the library first
        // has to bind to the Play Store service.
        mMain.post(() -> listener.onBillingSetupFinished(result(BillingResponseCode.OK)));
    }

    public void endConnection() {
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        List<SkuDetails> details = new ArrayList<>();
        for (Object[] product : CONSOLE) {
            if (params.skus.contains(product[0])) {
                details.add(json(() -> new SkuDetails(new JSONObject().put("productId", product[0]).put("type", SkuType.INAPP)
                        .put("title", product[1]).put("price", product[2]).put("price_amount_micros", product[3])
                        .put("price_currency_code", "EUR").toString())));
            }
        }
        mMain.post(() -> listener.onSkuDetailsResponse(result(BillingResponseCode.OK), details));
    }

    public void queryPurchasesAsync(String skuType, PurchasesResponseListener listener) {
        List<Purchase> owned = new ArrayList<>(OWNED);
        mMain.post(() -> listener.onQueryPurchasesResponse(result(BillingResponseCode.OK), owned));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        String sku = params.skuDetails.getSku();
        List<Purchase> purchases = null;
        int code = BillingResponseCode.USER_CANCELED;
        if (OWNED.stream().anyMatch(owned -> owned.getSkus().contains(sku))) {
            code = BillingResponseCode.ITEM_ALREADY_OWNED;
        } else if (purchaseState != Purchase.PurchaseState.UNSPECIFIED_STATE) {
            // The signature is an empty string, where the library gives a signature of this
            // purchase JSON.
            Purchase purchase = json(() -> new Purchase(new JSONObject().put("orderId", "GPA." + UUID.randomUUID())
                    .put("productId", sku).put("purchaseToken", UUID.randomUUID().toString())
                    .put("purchaseState", purchaseState).toString(), ""));
            OWNED.add(purchase);
            purchases = new ArrayList<>(Collections.singletonList(purchase));
            code = BillingResponseCode.OK;
        }
        BillingResult result = result(code);
        List<Purchase> updated = purchases;
        mMain.post(() -> mListener.onPurchasesUpdated(result, updated));
        return result(BillingResponseCode.OK);
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        boolean owned = OWNED.removeIf(purchase -> purchase.getPurchaseToken().equals(params.purchaseToken));
        int code = owned ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
        mMain.post(() -> listener.onConsumeResponse(result(code), params.purchaseToken));
    }

    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    private interface JsonFactory<T> {
        T create() throws JSONException;
    }

    private static <T> T json(JsonFactory<T> factory) {
        try {
            return factory.create();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
