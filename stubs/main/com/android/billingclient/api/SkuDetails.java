// Stand-in for Play Billing 1.x's SkuDetails: a listed product (sku, type, price, description).
package com.android.billingclient.api;

/**
 * Made by BillingClient from four values, unlike the library's JSON-parsing constructor.
 */
public class SkuDetails {

    private final String sku;
    private final String type;
    private final String price;
    private final String description;

    SkuDetails(String sku, String type, String price, String description) {
        this.sku = sku;
        this.type = type;
        this.price = price;
        this.description = description;
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return "SkuDetails: " + sku + " (" + type + ") " + price;
    }
}
