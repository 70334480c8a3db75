// Stand-in for the Play Billing client library (not served here): a product as the store's
// catalogue (stubs/resources/billing-catalogue.json) describes it, with its one-time price or its
// subscription offers and their pricing phases.
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public final class ProductDetails {
    private final JSONObject json;
    private final OneTimePurchaseOfferDetails oneTime;
    private final List<SubscriptionOfferDetails> offers;

    ProductDetails(JSONObject json) {
        this.json = json;
        JSONObject price = json.optJSONObject("oneTimePurchaseOfferDetails");
        oneTime = price == null ? null : new OneTimePurchaseOfferDetails(price);
        JSONArray subs = json.optJSONArray("subscriptionOfferDetails");
        if (subs == null) {
            offers = null;
        } else {
            offers = new ArrayList<>();
            for (int i = 0; i < subs.length(); i++) offers.add(new SubscriptionOfferDetails(subs.optJSONObject(i)));
        }
    }

    /**
     * This getter is package-private here, while the library's getProductType is public.
     */
    String getProductType() { return json.optString("type"); }

    public String getProductId() { return json.optString("productId"); }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() { return oneTime; }

    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() { return offers; }

    @Override
    public String toString() { return "ProductDetails{jsonString='" + json + "'}"; }

    public static final class OneTimePurchaseOfferDetails {
        private final JSONObject json;

        OneTimePurchaseOfferDetails(JSONObject json) { this.json = json; }

        public long getPriceAmountMicros() { return json.optLong("priceAmountMicros"); }

        public String getFormattedPrice() { return json.optString("formattedPrice"); }

        public String getPriceCurrencyCode() { return json.optString("priceCurrencyCode"); }
    }

    public static final class SubscriptionOfferDetails {
        private final JSONObject json;
        private final PricingPhases phases;

        SubscriptionOfferDetails(JSONObject json) {
            this.json = json;
            List<PricingPhase> list = new ArrayList<>();
            JSONArray array = json.optJSONArray("pricingPhases");
            for (int i = 0; array != null && i < array.length(); i++) list.add(new PricingPhase(array.optJSONObject(i)));
            phases = new PricingPhases(list);
        }

        /** Null for a base plan, as in the library. */
        public String getOfferId() { return json.isNull("offerId") ? null : json.optString("offerId"); }

        public String getOfferToken() { return json.optString("offerIdToken"); }

        public List<String> getOfferTags() {
            List<String> tags = new ArrayList<>();
            JSONArray array = json.optJSONArray("offerTags");
            for (int i = 0; array != null && i < array.length(); i++) tags.add(array.optString(i));
            return tags;
        }

        public PricingPhases getPricingPhases() { return phases; }
    }

    public static final class PricingPhases {
        private final List<PricingPhase> list;

        PricingPhases(List<PricingPhase> list) { this.list = list; }

        public List<PricingPhase> getPricingPhaseList() { return list; }
    }

    public static final class PricingPhase {
        private final JSONObject json;

        PricingPhase(JSONObject json) { this.json = json; }

        public long getPriceAmountMicros() { return json.optLong("priceAmountMicros"); }

        public String getFormattedPrice() { return json.optString("formattedPrice"); }

        public String getPriceCurrencyCode() { return json.optString("priceCurrencyCode"); }
    }
}
