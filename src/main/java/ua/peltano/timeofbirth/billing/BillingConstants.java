/*
 * Holds the product IDs sold through Google Play Billing and returns the in-app or subscription
 * list for a given type. SKU_days gives the days for each in-app ID, matched by position.
 */
package ua.peltano.timeofbirth.billing;

import com.android.billingclient.api.BillingClient;

import java.util.Arrays;
import java.util.List;

public final class BillingConstants {
    public static final int[] SKU_days = {30, 90, 150, 300, 600, 1500};

    private static final String[] IN_APP_SKUS = {
            "donation_1_30",
            "donation_2_90",
            "donation_3_150",
            "donation_4_300",
            "donation_5_600",
            "donation_6_1500"
    };

    private static final String[] SUBSCRIPTIONS_SKUS = {
            "donation_subs2"
    };

    private BillingConstants() {
    }

    public static final List<String> getAllSkuList(String skuType) {
        // Any type other than INAPP, null included, gets the subscription list.
        return BillingClient.SkuType.INAPP.equals(skuType) ? Arrays.asList(IN_APP_SKUS) : Arrays.asList(SUBSCRIPTIONS_SKUS);
    }
}
