// Stand-in for Google Play Billing (a billing service, not rebuilt here). It plays the store,
// whose state lives outside the app (static): a catalogue that a game's example or a test fills as
// a store's console would, the purchases owned and the history. It answers on the main looper.
// A billing flow is unpaid (USER_CANCELED) unless a test's own call to payNextFlow() pays the next.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BillingClient {
    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
    }

    private static final Map<String, SkuDetails> catalogue = new LinkedHashMap<String, SkuDetails>();
    private static final Map<String, Purchase> ownedByToken = new LinkedHashMap<String, Purchase>();
    private static final List<Purchase> history = new ArrayList<Purchase>();
    private static boolean payNext = false;

    public static void addProduct(String sku, String price, long priceAmountMicros, String priceCurrencyCode) {
        catalogue.put(sku, new SkuDetails(sku, SkuType.INAPP, price, priceAmountMicros, priceCurrencyCode));
    }

    /** Makes the next billing flow paid; only a test calls it. */
    public static void payNextFlow() {
        payNext = true;
    }

    private final PurchasesUpdatedListener purchasesUpdatedListener;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    /**
     * In this stub the Context is unused; the library uses it to bind to the Play Store's billing
     * service.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        /**
         * Does nothing here, and this stub never makes a purchase PENDING, unlike the library,
         * where a purchase can be pending.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private static BillingResult result(int responseCode, String debugMessage) {
        return new BillingResult(responseCode, debugMessage);
    }

    private static void post(Runnable action) {
        new Handler(Looper.getMainLooper()).post(action);
    }

    /**
     * Always answers OK and never calls onBillingServiceDisconnected, unlike the library, whose
     * connection can fail or drop.
     */
    public void startConnection(final BillingClientStateListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
            }
        });
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        final List<SkuDetails> found = new ArrayList<SkuDetails>();
        for (String sku : params.skusList) {
            SkuDetails details = catalogue.get(sku);
            if (details != null && details.getType().equals(params.skuType)) found.add(details);
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.onSkuDetailsResponse(result(BillingResponseCode.OK, ""), found);
            }
        });
    }

    private static boolean isOwned(String sku) {
        for (Purchase purchase : ownedByToken.values()) {
            if (purchase.getSku().equals(sku)) return true;
        }
        return false;
    }

    /**
     * Shows no purchase screen and ignores the Activity; payment depends only on payNextFlow,
     * unlike the library, which lets the user pay in the Play Store's UI.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        String sku = params.skuDetails.getSku();
        if (isOwned(sku)) return result(BillingResponseCode.ITEM_ALREADY_OWNED, "Item is already owned.");

        final BillingResult flowResult;
        final List<Purchase> purchases;
        if (payNext) {
            payNext = false;
            Purchase purchase;
            try {
                JSONObject json = new JSONObject();
                json.put("productId", sku);
                json.put("purchaseToken", UUID.randomUUID().toString());
                json.put("purchaseTime", System.currentTimeMillis());
                json.put("purchaseState", Purchase.PurchaseState.PURCHASED);
                purchase = new Purchase(json.toString(), "");
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            ownedByToken.put(purchase.getPurchaseToken(), purchase);
            history.add(purchase);
            flowResult = result(BillingResponseCode.OK, "");
            purchases = new ArrayList<Purchase>();
            purchases.add(purchase);
        } else {
            flowResult = result(BillingResponseCode.USER_CANCELED, "User canceled.");
            purchases = null;
        }
        post(new Runnable() {
            @Override
            public void run() {
                purchasesUpdatedListener.onPurchasesUpdated(flowResult, purchases);
            }
        });
        return result(BillingResponseCode.OK, "");
    }

    /**
     * skuType is ignored here and every owned purchase is returned, unlike the library, which
     * filters by type.
     */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(result(BillingResponseCode.OK, ""), new ArrayList<Purchase>(ownedByToken.values()));
    }

    public void queryPurchaseHistoryAsync(String skuType, final PurchaseHistoryResponseListener listener) {
        final List<PurchaseHistoryRecord> records = new ArrayList<PurchaseHistoryRecord>(history);
        post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchaseHistoryResponse(result(BillingResponseCode.OK, ""), records);
            }
        });
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener listener) {
        final BillingResult consumeResult = ownedByToken.remove(params.purchaseToken) != null
            ? result(BillingResponseCode.OK, "")
            : result(BillingResponseCode.ITEM_NOT_OWNED, "Item is not owned by the user.");
        post(new Runnable() {
            @Override
            public void run() {
                listener.onConsumeResponse(consumeResult, params.purchaseToken);
            }
        });
    }
}
