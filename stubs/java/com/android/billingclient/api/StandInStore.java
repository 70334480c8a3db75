// Stand-in for the Play store's side of billing (not served here): the product catalogue, read
// from billing-catalogue.json on the class path, and the purchases this account owns. It takes no
// payment: a purchase goes through only when code among the tests (same package) has set `paid`;
// nothing outside the tests can. The app's code never calls this class; BillingClient does.
package com.android.billingclient.api;

import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class StandInStore {
    /**
     * Ownership lives only in this static map, so it is gone when the process ends, whereas Play
     * keeps it with the account.
     */
    static final Map<String, JSONObject> owned = new LinkedHashMap<>();
    private static Map<String, JSONObject> catalogue;
    static boolean paid;
    private static int orders;

    private StandInStore() {}

    static synchronized boolean isPaid() { return paid; }

    static synchronized JSONObject product(String productId) {
        if (catalogue == null) {
            catalogue = new LinkedHashMap<>();
            try (InputStream in = StandInStore.class.getClassLoader().getResourceAsStream("billing-catalogue.json")) {
                JSONArray products = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                for (int i = 0; i < products.length(); i++) {
                    catalogue.put(products.getJSONObject(i).getString("productId"), products.getJSONObject(i));
                }
            } catch (Exception e) {
                throw new IllegalStateException("billing-catalogue.json unreadable", e);
            }
        }
        return catalogue.get(productId);
    }

    static synchronized List<Purchase> owned(String productType) {
        List<Purchase> list = new ArrayList<>();
        for (JSONObject record : owned.values()) {
            if (productType.equals(product(record.optString("productId")).optString("type"))) list.add(toPurchase(record));
        }
        return list;
    }

    static synchronized boolean owns(String productId) {
        for (JSONObject record : owned.values()) {
            if (productId.equals(record.optString("productId"))) return true;
        }
        return false;
    }

    static synchronized boolean ownsToken(String token) { return owned.containsKey(token); }

    /** A paid purchase; a replaced subscription (its token given) ends. */
    static synchronized Purchase buy(String productId, String packageName, String replacedToken) {
        if (replacedToken != null) owned.remove(replacedToken);
        orders++;
        String token = "token-" + productId + "-" + orders;
        JSONObject record = new JSONObject();
        try {
            record.put("orderId", String.format("GPA.3300-0000-0000-%05d", orders));
            record.put("packageName", packageName);
            record.put("productId", productId);
            record.put("purchaseTime", System.currentTimeMillis());
            record.put("purchaseState", 0);
            record.put("purchaseToken", token);
            record.put("quantity", 1);
            record.put("acknowledged", false);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        owned.put(token, record);
        return toPurchase(record);
    }

    static synchronized boolean acknowledge(String token) {
        JSONObject record = owned.get(token);
        if (record == null) return false;
        try {
            record.put("acknowledged", true);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return true;
    }

    /** Only one-time products are consumed; the purchase is no longer owned. */
    static synchronized boolean consume(String token) {
        JSONObject record = owned.get(token);
        if (record == null || !BillingClient.ProductType.INAPP.equals(product(record.optString("productId")).optString("type"))) return false;
        owned.remove(token);
        return true;
    }

    private static Purchase toPurchase(JSONObject record) {
        try {
            String json = record.toString();
            // Play signs the record with RSA under the app's licence key; this is only a Base64
            // SHA-256 digest, so verifying it with that public key fails.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(json.getBytes(StandardCharsets.UTF_8));
            return new Purchase(json, Base64.encodeToString(digest, Base64.NO_WRAP));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
