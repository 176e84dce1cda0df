/*
 * Wraps one BillingClient connection for an Activity. The constructor builds the client, connects,
 * and on success reports setup and queries owned purchases. Requests go through
 * executeServiceRequest, which runs each one at once when connected, or reconnects first and runs
 * it only if setup succeeds. Purchases from a purchase flow and from an inventory query both pass
 * through onPurchasesUpdated. That method keeps only signature-verified purchases in mPurchases
 * and hands the whole list to the BillingUpdatesListener, which also hears about cancelled flows
 * and finished consumptions.
 */
package ua.peltano.timeofbirth.billing;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ua.peltano.timeofbirth.tools.Encryption;

public class BillingManager implements PurchasesUpdatedListener {
    /**
     * Tokens already sent for consumption. The set is created on the first consumeAsync call and
     * never cleared, so within one manager a token is consumed at most once.
     */
    private Set<String> mTokensToBeConsumed;
    private final Activity mActivity;
    /**
     * Verified purchases collected by handlePurchase. The list is cleared only before an inventory
     * replay, so results from a purchase flow are added to what is already held.
     */
    private final List<Purchase> mPurchases = new ArrayList<>();
    private BillingClient mBillingClient;
    /**
     * Code from the most recent setup callback. It stays SERVICE_DISCONNECTED until the first
     * callback arrives.
     */
    private int mBillingClientResponseCode = BillingClient.BillingResponse.SERVICE_DISCONNECTED;
    private final BillingUpdatesListener mBillingUpdatesListener;
    /**
     * Set true on OK setup and false on disconnect. executeServiceRequest reads it to choose
     * between running a request now and reconnecting first.
     */
    private boolean mIsServiceConnected;
    private String base64PublicKey;

    /**
     * Callbacks the owner implements. All are called from the manager's own billing callbacks.
     */
    public interface BillingUpdatesListener {
        void onBillingClientSetupFinished();

        void onConsumeFinished(String token, int result);

        void onPurchasesUpdated(List<Purchase> purchases);

        void onPurchasesClose();
    }

    public BillingManager(Activity activity, final BillingUpdatesListener updatesListener) {
        Log.d("BillingManager", "Creating Billing client.");
        // The licence public key is stored encrypted
        base64PublicKey = Encryption.decrypt("KTw+KihSeHs0VQVJXVMKIlROCDsnaDYjdiw2MHlmC3F/cD8velJ8cXFpdi8bcichalt9BAZYS0ZkBE9NHxwmVCoXfQN4IHBgYEwsS3NyXjF4f0Z1KkMaFEENBi11c0EkXVxyVCIsRAA0cHVmPn89c3oXSCwUc1MbIkscUAcrQTtbQEt0Y1wRL3V2Z3YBTBhbH0oUDnFzcUdjLHpifzxkVTw/Mx0QLV4hRyNsAUFMTVZ2SDsjQXMGVxMGLQ9eFjARAWFBMhINW3ZVMgEuLXZRWkZ8VnZ4UhENL2gTNw0MMQZVHTAl UwEHYGt+EQJsfFV7Y2B/GBdKLVlAaXZxUQhJVEldXUAMFUcqXVYOWXsMTEYCFTRdW3E0QwcWZnozHhYLCTxfVUFEQBgkXUl6NSdGGC1oXXRdZ1kXb1QgMjR1TkpRTgACZCEtGXsCGAF5YBslc2FAWlde GDYPYi4BAHZjVURVfGVwP15sDCNFWT0JdDFRE04YADYbWmMbJDZeV1ESPgU8IXk0KSQ=",
                "duwha895v2n858cem98yf9se7mys873029vm9572083nm8dj80437m823m79nyvmhg9r7d974ty840mu0939krue8ehf97rhh938");
        mActivity = activity;
        mBillingUpdatesListener = updatesListener;
        // The manager registers itself as the purchases listener, so every purchase-flow result
        // arrives at onPurchasesUpdated below.
        mBillingClient = BillingClient.newBuilder(mActivity).setListener(this).build();
        Log.d("BillingManager", "Starting setup.");
        // This action runs only after an OK setup. A failed setup stores its code and does not
        // report setup or query purchases.
        startServiceConnection(new Runnable() {
            public void run() {
                BillingManager.this.mBillingUpdatesListener.onBillingClientSetupFinished();
                Log.d("BillingManager", "Setup successful. Querying inventory.");
                BillingManager.this.queryPurchases();
            }
        });
    }

    /**
     * Called by the client after a purchase flow, and directly by onQueryPurchasesFinished. On OK,
     * each purchase is verified and kept, and the listener gets the whole accumulated mPurchases,
     * not just the new ones. Any other code, user cancel included, ends in onPurchasesClose so the
     * owner can drop its pending state.
     */
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
        if (responseCode == BillingClient.BillingResponse.OK) {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
            mBillingUpdatesListener.onPurchasesUpdated(mPurchases);
        } else if (responseCode == BillingClient.BillingResponse.USER_CANCELED) {
            Log.i("BillingManager", "onPurchasesUpdated() - user cancelled the purchase flow - skipping");
            mBillingUpdatesListener.onPurchasesClose();
        } else {
            Log.w("BillingManager", "onPurchasesUpdated() got unknown resultCode: " + responseCode);
            mBillingUpdatesListener.onPurchasesClose();
        }
    }

    /**
     * Goes through executeServiceRequest, so the billing screen opens only once the connection is
     * up. A non-null oldSkus is passed as the SKUs being replaced, as the log line reports.
     */
    public void initiatePurchaseFlow(final String skuId, final ArrayList<String> oldSkus, final String billingType) {
        executeServiceRequest(new Runnable() {
            public void run() {
                Log.d("BillingManager", "Launching in-app purchase flow. Replace old SKU? " + (oldSkus != null));
                BillingFlowParams purchaseParams = BillingFlowParams.newBuilder()
                        .setSku(skuId).setType(billingType)
                        .setOldSkus(oldSkus)
                        .build();
                BillingManager.this.mBillingClient.launchBillingFlow(BillingManager.this.mActivity, purchaseParams);
            }
        });
    }

    /**
     * The client is ended and dropped only if it is ready. Any later request rebuilds it through
     * executeServiceRequest.
     */
    public void destroy() {
        Log.d("BillingManager", "Destroying the manager.");
        if (mBillingClient != null && mBillingClient.isReady()) {
            mBillingClient.endConnection();
            mBillingClient = null;
        }
    }

    /**
     * Waits for a connection like the other requests, then passes the response code and details
     * list to the caller's listener unchanged.
     */
    public void querySkuDetailsAsync(final String itemType, final List<String> skuList, final SkuDetailsResponseListener listener) {
        executeServiceRequest(new Runnable() {
            public void run() {
                SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                params.setSkusList(skuList).setType(itemType);
                mBillingClient.querySkuDetailsAsync(params.build(),
                        new SkuDetailsResponseListener() {
                            @Override
                            public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
                                listener.onSkuDetailsResponse(responseCode, skuDetailsList);
                            }
                        });
            }
        });
    }

    /**
     * Builds a client in the same way as the constructor but does not connect it; connecting is
     * left to the caller.
     */
    private void reLoadmBillingClient() {
        mBillingClient = BillingClient.newBuilder(mActivity).setListener(this).build();
    }

    /**
     * Schedules a consume and drops repeats by token. For example, calling twice with the same
     * token logs and returns on the second call, and no second request goes to the client.
     */
    public void consumeAsync(final String purchaseToken) {
        if (mTokensToBeConsumed == null) {
            mTokensToBeConsumed = new HashSet<>();
        } else if (mTokensToBeConsumed.contains(purchaseToken)) {
            Log.i("BillingManager", "Token was already scheduled to be consumed - skipping...");
            return;
        }
        mTokensToBeConsumed.add(purchaseToken);

        // Success and failure codes both reach the owner, together with the token.
        final ConsumeResponseListener onConsumeListener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(int responseCode, String purchaseToken) {
                mBillingUpdatesListener.onConsumeFinished(purchaseToken, responseCode);
            }
        };

        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                mBillingClient.consumeAsync(purchaseToken, onConsumeListener);
            }
        });
    }

    public int getBillingClientResponseCode() {
        return mBillingClientResponseCode;
    }

    /**
     * Purchases that fail verification are left out of mPurchases, so the listener never sees
     * them.
     */
    private void handlePurchase(Purchase purchase) {
        if (!verifyValidSignature(purchase.getOriginalJson(), purchase.getSignature())) {
            Log.i("BillingManager", "Got a purchase: " + purchase + "; but signature is bad. Skipping...");
            return;
        }
        Log.d("BillingManager", "Got a verified purchase: " + purchase);

        mPurchases.add(purchase);
    }

    /**
     * Clears mPurchases before replaying the result as an OK update. The inventory then replaces
     * the list instead of adding duplicates. Nothing happens when the client was dropped or the
     * query failed.
     */
    private void onQueryPurchasesFinished(Purchase.PurchasesResult result) {
        if (mBillingClient != null && result.getResponseCode() == BillingClient.BillingResponse.OK) {
            Log.d("BillingManager", "Query inventory was successful.");
            mPurchases.clear();
            onPurchasesUpdated(BillingClient.BillingResponse.OK, result.getPurchasesList());
        } else {
            Log.w("BillingManager", "Billing client was null or result code (" + result.getResponseCode()
                    + ") was bad - quitting");
        }
    }

    /**
     * A synchronous check made on the current client, so mBillingClient must not be null when this
     * is called.
     */
    public boolean areSubscriptionsSupported() {
        int responseCode = mBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
        if (responseCode != BillingClient.BillingResponse.OK) {
            Log.w("BillingManager", "areSubscriptionsSupported() got an error response: " + responseCode);
        }
        return responseCode == BillingClient.BillingResponse.OK;
    }

    /**
     * Queries in-app purchases, then subscriptions if supported, and appends the subscription
     * purchases to the in-app list so a single result reaches onQueryPurchasesFinished. The
     * combined result keeps the in-app response code. A failed subscription query leaves only the
     * in-app purchases.
     */
    public void queryPurchases() {
        executeServiceRequest(new Runnable() {
            public void run() {
                long time = System.currentTimeMillis();
                Purchase.PurchasesResult purchasesResult = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
                Log.i("BillingManager", "Querying purchases elapsed time: " + (System.currentTimeMillis() - time) + "ms");
                if (areSubscriptionsSupported()) {
                    Purchase.PurchasesResult subscriptionResult = mBillingClient.queryPurchases(BillingClient.SkuType.SUBS);
                    if (subscriptionResult.getResponseCode() == BillingClient.BillingResponse.OK) {
                        Log.i("BillingManager", "Querying purchases and subscriptions elapsed time: " + (System.currentTimeMillis() - time) + "ms");
                        Log.i("BillingManager", "Querying subscriptions result code: " + subscriptionResult.getResponseCode() + " res: " + subscriptionResult.getPurchasesList().size());
                        // Adds to the list returned inside the in-app result, which is then passed
                        // on as a whole.
                        purchasesResult.getPurchasesList().addAll(subscriptionResult.getPurchasesList());
                    } else {
                        Log.e("BillingManager", "Got an error response trying to query subscription purchases");
                    }
                } else if (purchasesResult.getResponseCode() == BillingClient.BillingResponse.OK) {
                    Log.i("BillingManager", "Skipped subscription purchases query since they are not supported");
                } else {
                    Log.w("BillingManager", "queryPurchases() got an error response code: " + purchasesResult.getResponseCode());
                }
                onQueryPurchasesFinished(purchasesResult);
            }
        });
    }

    /**
     * The action runs only on an OK setup. The response code is stored after the action has run,
     * so code inside the action still sees the earlier value through getBillingClientResponseCode.
     */
    public void startServiceConnection(final Runnable executeOnSuccess) {
        mBillingClient.startConnection(new BillingClientStateListener() {
            public void onBillingSetupFinished(int billingResponseCode) {
                Log.d("BillingManager", "Setup finished. Response code: " + billingResponseCode);
                if (billingResponseCode == BillingClient.BillingResponse.OK) {
                    mIsServiceConnected = true;
                    if (executeOnSuccess != null) {
                        executeOnSuccess.run();
                    }
                }
                mBillingClientResponseCode = billingResponseCode;
            }

            public void onBillingServiceDisconnected() {
                // Only clears the flag, so the next request through executeServiceRequest starts a
                // new connection.
                mIsServiceConnected = false;
            }
        });
    }

    /**
     * When not connected, the request becomes the success action of a new connection attempt. If
     * that setup fails, the request is not run.
     */
    private void executeServiceRequest(Runnable runnable) {
        if (mBillingClient == null) {
            reLoadmBillingClient();
        }

        if (mIsServiceConnected) {
            runnable.run();
        } else {
            startServiceConnection(runnable);
        }
    }

    /**
     * A key that contains the placeholder marker stops processing with a RuntimeException. An
     * IOException during verification counts as an invalid signature.
     */
    private boolean verifyValidSignature(String signedData, String signature) {
        if (base64PublicKey.contains("CONSTRUCT_YOUR")) {
            throw new RuntimeException("Please update your app's public key at: BASE64E_P_K");
        }
        try {
            return Security.verifyPurchase(base64PublicKey, signedData, signature);
        } catch (IOException e) {
            Log.e("BillingManager", "Got an exception trying to validate a purchase: " + e);
            return false;
        }
    }
}
