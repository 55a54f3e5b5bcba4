// Stand-in for Google Play Billing's BillingFlowParams: the sku and type of a purchase to launch.
package com.android.billingclient.api;

public class BillingFlowParams {
    /**
     * Package-private here and read only by this stub's BillingClient; the library exposes getSku
     * and getSkuType instead.
     */
    final String sku;
    final String type;

    private BillingFlowParams(String sku, String type) {
        this.sku = sku;
        this.type = type;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private String sku;
        private String type;

        public Builder setSku(String sku) {
            this.sku = sku;
            return this;
        }

        public Builder setType(String type) {
            this.type = type;
            return this;
        }

        public BillingFlowParams build() {
            return new BillingFlowParams(sku, type);
        }
    }
}
