// Stand-in for the Play Billing client library (not served here): a purchase, held as the store's JSON
// record (the receipt) with its signature.
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class Purchase {
    private final String originalJson;
    private final String signature;
    private final JSONObject json;

    /**
     * This constructor is package-private here; the library's is public.
     */
    Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        this.originalJson = jsonPurchaseInfo;
        this.signature = signature;
        this.json = new JSONObject(jsonPurchaseInfo);
    }

    public static final class PurchaseState {
        public static final int UNSPECIFIED_STATE = 0;
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
    }

    /** The receipt keeps the store's codes: 0 purchased, 4 pending. */
    public int getPurchaseState() {
        // A missing purchaseState, or any code but 0 or 4, gives UNSPECIFIED_STATE here, where the
        // library reports PURCHASED for every code but 4.
        switch (json.optInt("purchaseState", 1)) {
            case 0: return PurchaseState.PURCHASED;
            case 4: return PurchaseState.PENDING;
            default: return PurchaseState.UNSPECIFIED_STATE;
        }
    }

    public List<String> getProducts() {
        List<String> products = new ArrayList<>();
        JSONArray ids = json.optJSONArray("productIds");
        if (ids != null) {
            for (int i = 0; i < ids.length(); i++) products.add(ids.optString(i));
        } else if (json.has("productId")) {
            products.add(json.optString("productId"));
        }
        return products;
    }

    public String getPurchaseToken() { return json.optString("purchaseToken"); }

    public boolean isAcknowledged() { return json.optBoolean("acknowledged", true); }

    public String getOrderId() { return json.optString("orderId", null); }

    public String getPackageName() { return json.optString("packageName"); }

    public long getPurchaseTime() { return json.optLong("purchaseTime"); }

    public String getDeveloperPayload() { return json.optString("developerPayload"); }

    public String getSignature() { return signature; }

    public String getOriginalJson() { return originalJson; }

    @Override
    public String toString() { return "Purchase. Json: " + originalJson; }
}
