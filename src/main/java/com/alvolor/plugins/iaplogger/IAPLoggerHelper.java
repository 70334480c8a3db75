/*
 * Relays Google Play Billing data to a Unity object named "IAPLogger" through UnitySendMessage.
 * Initialize must run first: it builds the single static instance with an empty purchase cache and
 * stores the billing client. HandlePurchase and getItemPrice use sInstance without checking it.
 * HandlePurchase sends each purchase's receipt and signature and caches the purchase by product
 * id. The two price methods query the billing client asynchronously and answer with
 * "micros;currency", or "-1;N/A" when no price is found.
 */
package com.alvolor.plugins.iaplogger;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.google.common.collect.ImmutableList;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class IAPLoggerHelper {
    /**
     * Stays null until Initialize. Calling Initialize again replaces the instance and discards the
     * purchase cache.
     */
    private static IAPLoggerHelper sInstance = null;
    /**
     * Keyed by productId, so a later purchase of the same product overwrites the earlier entry.
     */
    private HashMap<String, Purchase> mCachedPurchases;
    private BillingClient mBillingClient;

    public static void HandlePurchase(BillingResult billingResult, List<Purchase> list) {
        sInstance.HandlePurchaseInternal(billingResult, list);
    }

    private void HandlePurchaseInternal(BillingResult billingResult, List<Purchase> list) {
        // A null list is reported as a single failure carrying the billing result's text.
        if (list != null) {
            // The try wraps the whole loop. A JSONException on one purchase ends processing of the
            // rest of the list, while messages already sent stay sent.
            try {
                for (Purchase purchase : list) {
                    if (purchase != null) {
                        String originalJson = purchase.getOriginalJson();

                        // The receipt is stored as a string, so Unity gets the purchase JSON
                        // escaped inside {"receipt":"...","signature":"..."}.
                        JSONObject receiptObject = new JSONObject();
                        receiptObject.put("receipt", originalJson);
                        receiptObject.put("signature", purchase.getSignature());

                        JSONObject originalJsonObject = new JSONObject(originalJson);
                        // getString throws JSONException when productId is absent. In that case no
                        // message is sent for this purchase.
                        String sku = originalJsonObject.getString("productId");
                        mCachedPurchases.put(sku, purchase);

                        UnityPlayer.UnitySendMessage("IAPLogger", "OnSuccessfulPurchase", receiptObject.toString());

                    } else {
                        // Each null entry yields its own failure message, and the other entries
                        // are still processed.
                        UnityPlayer.UnitySendMessage("IAPLogger", "OnFailedPurchase", billingResult.toString());
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            UnityPlayer.UnitySendMessage("IAPLogger", "OnFailedPurchase", billingResult.toString());
        }
    }

    public static void Initialize(BillingClient billingClient) {
        sInstance = new IAPLoggerHelper();
        sInstance.mCachedPurchases = new HashMap<>();
        sInstance.internalInitialize(billingClient);
    }

    private void internalInitialize(BillingClient billingClient) {
        mBillingClient = billingClient;
    }

    public static void getItemPrice(String productId) {
        // An empty id returns with no reply to Unity. A null id throws at equals.
        if (productId.equals("")) return;

        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(
                                ImmutableList.of(QueryProductDetailsParams.Product.newBuilder()
                                        .setProductId(productId)
                                        .setProductType(BillingClient.ProductType.INAPP)
                                        .build())).build();

        sInstance.mBillingClient.queryProductDetailsAsync(
                queryProductDetailsParams,
                new ProductDetailsResponseListener() {
                    @Override
                    public void onProductDetailsResponse(BillingResult billingResult,
                                                         QueryProductDetailsResult productDetailsResult) {
                        List<ProductDetails> productDetailsList = productDetailsResult.getProductDetailsList();
                        if (productDetailsList != null && productDetailsList.size() > 0) {
                            for (ProductDetails productDetails : productDetailsList) {
                                // Sends one message per returned product. For example, a price of
                                // 0.99 USD is 990000 micros and arrives as "990000;USD".
                                UnityPlayer.UnitySendMessage("IAPLogger", "SaveItemPrice", String.valueOf(productDetails.getOneTimePurchaseOfferDetails().getPriceAmountMicros()) + ";" + productDetails.getOneTimePurchaseOfferDetails().getPriceCurrencyCode());
                            }
                        } else {
                            // A null or empty product list still answers, so Unity receives the
                            // "-1;N/A" sentinel instead of nothing.
                            UnityPlayer.UnitySendMessage("IAPLogger", "SaveItemPrice", "-1;N/A");
                        }
                    }
                }
        );
    }
    public static void getSubscriptionPrice(String productId) {
        if (productId == null || productId.isEmpty()) return;
        // Unlike getItemPrice, a missing instance or client returns silently with no reply.
        if (sInstance == null || sInstance.mBillingClient == null) return;

        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(
                                ImmutableList.of(
                                        QueryProductDetailsParams.Product.newBuilder()
                                                .setProductId(productId)
                                                .setProductType(BillingClient.ProductType.SUBS)
                                                .build()))
                        .build();

        sInstance.mBillingClient.queryProductDetailsAsync(
                queryProductDetailsParams,
                (billingResult, productDetailsResult) -> {
                    List<ProductDetails> productDetailsList = productDetailsResult.getProductDetailsList();
                    if (productDetailsList == null || productDetailsList.isEmpty()) {
                        UnityPlayer.UnitySendMessage("IAPLogger", "SaveItemPrice", "-1;N/A");
                        return;
                    }

                    ProductDetails.SubscriptionOfferDetails chosenOffer = null;
                    // Only the first returned product's offers are considered.
                    List<ProductDetails.SubscriptionOfferDetails> offers = productDetailsList.get(0).getSubscriptionOfferDetails();
                    if (offers == null || offers.isEmpty()) {
                        UnityPlayer.UnitySendMessage("IAPLogger", "SaveItemPrice", "-1;N/A");
                        return;
                    }

                    // Prefer the base offer (no offer tags), fall back to the first one
                    for (ProductDetails.SubscriptionOfferDetails offer : offers) {
                        try {
                            List<String> tags = offer.getOfferTags();
                            // An offer with null or empty tags wins. If reading the tags throws,
                            // that offer is skipped.
                            if (tags == null || tags.isEmpty()) {
                                chosenOffer = offer;
                                break;
                            }
                        } catch (Throwable ignored) {}
                    }
                    // Reached when every offer carries tags, or when each tag read failed.
                    if (chosenOffer == null) chosenOffer = offers.get(0);

                    long priceMicros = -1;
                    String priceCurrencyCode = "N/A";
                    try {
                        List<ProductDetails.PricingPhase> phases = chosenOffer.getPricingPhases().getPricingPhaseList();
                        if (phases != null) {
                            for (ProductDetails.PricingPhase phase : phases) {
                                // The first phase with a positive price wins, so a zero-priced
                                // introductory phase is passed over. For example, phases [0,
                                // 4990000 EUR] give "4990000;EUR".
                                if (phase != null && phase.getPriceAmountMicros() > 0) {
                                    priceMicros = phase.getPriceAmountMicros();
                                    priceCurrencyCode = phase.getPriceCurrencyCode();
                                    break;
                                }
                            }
                        }
                    } catch (Throwable ignored) {}

                    // If every phase is free, there are no phases, or the lookup threw,
                    // priceMicros stays -1 and the sentinel is sent.
                    if (priceMicros < 0 || priceCurrencyCode == null || priceCurrencyCode.isEmpty()) {
                        UnityPlayer.UnitySendMessage("IAPLogger", "SaveItemPrice", "-1;N/A");
                    } else {
                        UnityPlayer.UnitySendMessage("IAPLogger", "SaveItemPrice", priceMicros + ";" + priceCurrencyCode);
                    }
                });
    }
}
