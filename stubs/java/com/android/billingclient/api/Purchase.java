// Stand-in for Google Play Billing's Purchase: a completed purchase, the store's JSON about it and its signature.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
    private final String originalJson;
    private final String signature;

    public Purchase(String originalJson, String signature) {
        this.originalJson = originalJson;
        this.signature = signature;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    public String getSku() {
        return field("productId");
    }

    public String getPurchaseToken() {
        return field("purchaseToken");
    }

    public String getOrderId() {
        return field("orderId");
    }

    /**
     * Bad JSON or a missing field gives null here, while the library's constructor throws
     * JSONException on bad JSON.
     */
    private String field(String name) {
        try {
            return new JSONObject(originalJson).getString(name);
        } catch (JSONException e) {
            return null;
        }
    }
}
