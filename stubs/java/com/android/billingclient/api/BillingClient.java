// Stand-in for the Play Billing client library (not served here): the client the app talks to.
// It connects to the stand-in store (StandInStore), answers product details from its catalogue and
// purchases from what the account owns (nothing, unless a test made a paid purchase), and delivers
// every answer later on the main thread, as the library does. A launched purchase of a product not
// already owned ends without payment (USER_CANCELED) unless a test has set the store to paid.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {
    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;

        static String name(int code) {
            switch (code) {
                case SERVICE_DISCONNECTED: return "SERVICE_DISCONNECTED";
                case OK: return "OK";
                case USER_CANCELED: return "USER_CANCELED";
                case ITEM_UNAVAILABLE: return "ITEM_UNAVAILABLE";
                case DEVELOPER_ERROR: return "DEVELOPER_ERROR";
                case ITEM_ALREADY_OWNED: return "ITEM_ALREADY_OWNED";
                case ITEM_NOT_OWNED: return "ITEM_NOT_OWNED";
                default: return String.valueOf(code);
            }
        }
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    private final Context context;
    private final PurchasesUpdatedListener listener;
    private volatile boolean ready;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) { return new Builder(context); }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) { this.context = context; }

        public Builder setListener(PurchasesUpdatedListener purchasesUpdatedListener) { listener = purchasesUpdatedListener; return this; }

        public Builder enablePendingPurchases(PendingPurchasesParams params) { return this; }

        /**
         * Unlike the library, whose build throws IllegalArgumentException when no listener is set
         * or enablePendingPurchases was not called, this build accepts both, and a missing
         * listener only fails later, when launchBillingFlow posts its outcome.
         */
        public BillingClient build() { return new BillingClient(context, listener); }
    }

    private static BillingResult result(int code, String message) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build();
    }

    private static void later(Runnable task) { new Handler(Looper.getMainLooper()).post(task); }

    /**
     * Setup here always ends OK and onBillingServiceDisconnected is never called, whereas the
     * library can fail setup, for example with BILLING_UNAVAILABLE, and reports a lost service
     * connection.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        later(() -> {
            ready = true;
            stateListener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
        });
    }

    public boolean isReady() { return ready; }

    public void endConnection() { ready = false; }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        if (!ready) {
            later(() -> responseListener.onProductDetailsResponse(result(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected."), new QueryProductDetailsResult(Collections.emptyList())));
            return;
        }
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.productList) {
            JSONObject entry = StandInStore.product(product.productId);
            if (entry != null && entry.optString("type").equals(product.productType)) found.add(new ProductDetails(entry));
        }
        later(() -> responseListener.onProductDetailsResponse(result(BillingResponseCode.OK, ""), new QueryProductDetailsResult(found)));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        if (!ready) {
            later(() -> responseListener.onQueryPurchasesResponse(result(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected."), Collections.emptyList()));
            return;
        }
        List<Purchase> purchases = StandInStore.owned(params.productType);
        later(() -> responseListener.onQueryPurchasesResponse(result(BillingResponseCode.OK, ""), purchases));
    }

    /** Returns at once; the outcome reaches the PurchasesUpdatedListener later. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) return result(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected.");
        if (activity == null || params.productDetailsParamsList == null || params.productDetailsParamsList.size() != 1
                || params.productDetailsParamsList.get(0).productDetails == null) {
            return result(BillingResponseCode.DEVELOPER_ERROR, "One product with its details is expected.");
        }
        BillingFlowParams.ProductDetailsParams item = params.productDetailsParamsList.get(0);
        ProductDetails details = item.productDetails;
        if (ProductType.SUBS.equals(details.getProductType()) && !hasOffer(details, item.offerToken)) {
            return result(BillingResponseCode.DEVELOPER_ERROR, "A subscription needs one of its offer tokens.");
        }
        String oldToken = params.subscriptionUpdateParams == null ? null : params.subscriptionUpdateParams.oldPurchaseToken;
        // The library opens Play's purchase screen and the user decides the outcome; here the
        // outcome is fixed when the call is made, by the checks below.
        final BillingResult outcome;
        final List<Purchase> purchases;
        if (oldToken != null && !StandInStore.ownsToken(oldToken)) {
            outcome = result(BillingResponseCode.ITEM_NOT_OWNED, "The replaced subscription is not owned.");
            purchases = null;
        } else if (StandInStore.owns(details.getProductId())) {
            outcome = result(BillingResponseCode.ITEM_ALREADY_OWNED, "Item is already owned.");
            purchases = null;
        } else if (!StandInStore.isPaid()) {
            outcome = result(BillingResponseCode.USER_CANCELED, "The purchase ended without payment.");
            purchases = null;
        } else {
            outcome = result(BillingResponseCode.OK, "");
            purchases = Collections.singletonList(StandInStore.buy(details.getProductId(), context.getPackageName(), oldToken));
        }
        later(() -> listener.onPurchasesUpdated(outcome, purchases));
        return result(BillingResponseCode.OK, "");
    }

    private static boolean hasOffer(ProductDetails details, String offerToken) {
        for (ProductDetails.SubscriptionOfferDetails offer : details.getSubscriptionOfferDetails()) {
            if (offer.getOfferToken().equals(offerToken)) return true;
        }
        return false;
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        BillingResult outcome = !ready ? result(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected.")
                : StandInStore.acknowledge(params.purchaseToken) ? result(BillingResponseCode.OK, "")
                : result(BillingResponseCode.ITEM_NOT_OWNED, "No purchase with this token.");
        later(() -> responseListener.onAcknowledgePurchaseResponse(outcome));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        BillingResult outcome = !ready ? result(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected.")
                : StandInStore.consume(params.purchaseToken) ? result(BillingResponseCode.OK, "")
                : result(BillingResponseCode.ITEM_NOT_OWNED, "No one-time purchase with this token.");
        later(() -> responseListener.onConsumeResponse(outcome, params.purchaseToken));
    }
}
