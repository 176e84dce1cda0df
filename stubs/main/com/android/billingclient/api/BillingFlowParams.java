// Stand-in for Play Billing 1.x's BillingFlowParams: the product a purchase flow is started for.
package com.android.billingclient.api;

import java.util.ArrayList;

/**
 * Keeps whatever its builder was given, with nothing checked; only the sku is read back,
 * package-private, for BillingClient's purchase-flow log.
 */
public class BillingFlowParams {

    private final String sku;
    private final String type;
    private final ArrayList<String> oldSkus;

    private BillingFlowParams(String sku, String type, ArrayList<String> oldSkus) {
        this.sku = sku;
        this.type = type;
        this.oldSkus = oldSkus;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    String getSku() {
        return sku;
    }

    public static class Builder {
        private String sku;
        private String type;
        private ArrayList<String> oldSkus;

        private Builder() {
        }

        public Builder setSku(String sku) {
            this.sku = sku;
            return this;
        }

        public Builder setType(String type) {
            this.type = type;
            return this;
        }

        public Builder setOldSkus(ArrayList<String> oldSkus) {
            this.oldSkus = oldSkus;
            return this;
        }

        public BillingFlowParams build() {
            return new BillingFlowParams(sku, type, oldSkus);
        }
    }
}
