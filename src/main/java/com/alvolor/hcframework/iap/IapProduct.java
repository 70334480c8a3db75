/*
 * Fetches and holds the price of one Play Billing product. queryProductDetailsAsync sends a
 * single-product query of type INAPP or SUBS and passes this object as the listener.
 * onProductDetailsResponse keeps the matching ProductDetails, copies its price into the public
 * fields through updateProductDetails, then clears the busy flag so another query can start. A
 * one-time offer supplies the price directly; for subscriptions the base plan's first pricing
 * phase is preferred, and the first listed offer is used only while no price is ready yet.
 * getOfferToken reads the token of the first subscription offer from the stored details.
 */
package com.alvolor.hcframework.iap;

import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.google.common.collect.ImmutableList;

import java.util.List;

public class IapProduct implements ProductDetailsResponseListener
{
    private static final String TAG = "HCFramework";

    private final BillingClient billingClient;
    public String productId;
    private final boolean isInApp;

    /**
     * Micros as returned by getPriceAmountMicros, e.g. a price of 4.99 is stored as 4990000 in the
     * unit of priceCurrencyCode.
     */
    public long localizedPrice; // 10^-6 currency code
    public String localizedPriceText; // with currency format
    public String priceCurrencyCode;
    /**
     * Set once a price has been copied and never cleared in this class; the subscription fallback
     * path checks it so it won't overwrite an earlier price.
     */
    public boolean isPriceReady;
    public ProductDetails productDetails;

    /**
     * True from the moment a query is sent until its response arrives.
     */
    private boolean isBusy;

    public IapProduct(BillingClient billingClient, String productId, boolean isInApp)
    {
        this.billingClient = billingClient;
        this.productId = productId;
        this.isInApp = isInApp;
    }

    /**
     * Chooses which offer to read the price from; leaves every field unchanged when a subscription
     * has no offers at all.
     */
    private void updateProductDetails(ProductDetails productDetails)
    {
        ProductDetails.OneTimePurchaseOfferDetails purchaseOfferDetails = productDetails.getOneTimePurchaseOfferDetails();
        // A one-time purchase offer exists only for in-app products, so its presence selects that
        // branch.
        if (null != purchaseOfferDetails) // IAP
        {
            localizedPrice = purchaseOfferDetails.getPriceAmountMicros();
            localizedPriceText = purchaseOfferDetails.getFormattedPrice();
            priceCurrencyCode = purchaseOfferDetails.getPriceCurrencyCode();
            isPriceReady = true;
        }
        else // Subs
        {
            List<ProductDetails.SubscriptionOfferDetails> subscriptionOfferDetailsList = productDetails.getSubscriptionOfferDetails();
            if (null == subscriptionOfferDetailsList || subscriptionOfferDetailsList.isEmpty()) return;

            ProductDetails.SubscriptionOfferDetails offer = null;
            for (ProductDetails.SubscriptionOfferDetails offerDetails : subscriptionOfferDetailsList)
            {
                // The base plan is the first offer whose id is null or empty; later offers are not
                // examined after it is found.
                if (null == offerDetails.getOfferId() || offerDetails.getOfferId().isEmpty()) // Base plan
                {
                    offer = offerDetails;
                    break;
                }
            }

            if (null != offer)
            {
                // The base plan's first pricing phase gives the price copied below.
                ProductDetails.PricingPhase pricingPhase = offer.getPricingPhases().getPricingPhaseList().get(0);

                localizedPrice = pricingPhase.getPriceAmountMicros();
                localizedPriceText = pricingPhase.getFormattedPrice();
                priceCurrencyCode = pricingPhase.getPriceCurrencyCode();
                isPriceReady = true;
            }
            else
            {
                // With no base plan, the first offer's price is used only when nothing is set yet,
                // so a price from an earlier response is kept.
                if (!isPriceReady)
                {
                    offer = subscriptionOfferDetailsList.get(0);
                    ProductDetails.PricingPhase pricingPhase = offer.getPricingPhases().getPricingPhaseList().get(0);

                    localizedPrice = pricingPhase.getPriceAmountMicros();
                    localizedPriceText = pricingPhase.getFormattedPrice();
                    priceCurrencyCode = pricingPhase.getPriceCurrencyCode();
                    isPriceReady = true;
                }
            }
        }
    }

    /**
     * Returns "" when no details have arrived or the product has no subscription offers (for
     * example an in-app product); otherwise the token of whichever offer is listed first, which
     * need not be the base plan.
     */
    public String getOfferToken()
    {
        if (null == productDetails) return "";

        List<ProductDetails.SubscriptionOfferDetails> subscriptionOfferDetailsList = productDetails.getSubscriptionOfferDetails();
        if (null == subscriptionOfferDetailsList || subscriptionOfferDetailsList.isEmpty()) return "";

        String offerToken = subscriptionOfferDetailsList.get(0).getOfferToken();
        return offerToken.isEmpty() ? "" : offerToken;
    }

    /////////////////////////////////////////////

    @Override
    public void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult productDetailsQueryResult)
    {
        int responseCode = billingResult.getResponseCode();
        List<ProductDetails> list = productDetailsQueryResult.getProductDetailsList();
        // A non-OK code, a null list or an empty list all count as failure; the log line names the
        // product, debug message, code and list size or "list=null".
        if (responseCode != BillingClient.BillingResponseCode.OK || list == null || list.isEmpty())
        {
            String error = " ProductId=" + productId + ",message=" + billingResult.getDebugMessage() +
                    ",responseCode=" + responseCode + (list != null ? ",list.size=" + list.size() : ",list=null");
            Log.w(TAG, "Failed to query product details!" + error);
        }
        else
        {
            for (ProductDetails productDetails : list)
            {
                // Only entries whose id equals productId are kept; if several matched, the last
                // one would win.
                if (productId.equals(productDetails.getProductId()))
                {
                    this.productDetails = productDetails;
                    updateProductDetails(productDetails);
                }
            }

            Log.i(TAG, "Query product details success");
        }

        // Reset on both success and failure so queryProductDetailsAsync is allowed to run again.
        isBusy = false;
    }

    public void queryProductDetailsAsync()
    {
        // A call made while a query is still in flight is dropped, not queued.
        if (isBusy) return;

        String productType = (isInApp) ? BillingClient.ProductType.INAPP : BillingClient.ProductType.SUBS;
        ImmutableList productList =
                ImmutableList.of(QueryProductDetailsParams.Product.newBuilder().setProductId(productId).setProductType(productType).build());
        QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder().setProductList(productList).build();

        // Set before the asynchronous call; onProductDetailsResponse clears it.
        isBusy = true;
        billingClient.queryProductDetailsAsync(queryProductDetailsParams, this);
    }
}
