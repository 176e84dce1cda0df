/*
 * Tracks the user's paid status: a subscription flag and a count of remaining donation days, both
 * kept encrypted in SharedPreferences. The single instance, created through newInstance, owns a
 * BillingManager that reports purchases here, where one-time donations add days and are sent for
 * consumption. On creation it loads saved state and fetches the current time from a remote service
 * in the background. Once a time is known, the whole days passed since the stored update time are
 * subtracted. isSuperUser holds while the subscription is active or days remain.
 */
package ua.peltano.timeofbirth.billing;

import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import java.util.List;

import org.jsoup.Jsoup;

import ua.peltano.timeofbirth.MainActivity;
import ua.peltano.timeofbirth.tools.Encryption;
import ua.peltano.timeofbirth.tools.StaticMetod;

public final class Purchases implements BillingManager.BillingUpdatesListener {
    /**
     * Shared instance. Only the first newInstance call uses its arguments.
     */
    private static Purchases purchases;
    private final BillingManager mBillingManager;
    private boolean isSuperUserSub;
    private boolean isSuperUserReused = false;
    /**
     * Remaining donation days, written by saveData under pch_amountD.
     */
    private int amountDays;
    /**
     * Milliseconds. lastUpdateTime comes from pch_last_update, or 0 when none is saved.
     * currentTime stays 0 until the time fetch succeeds or the device clock is used instead.
     */
    private long lastUpdateTime = 0, currentTime = 0;
    /**
     * One-shot callback for the current purchase flow, cleared after the next result or cancel.
     */
    private onListen listen = null;
    private SharedPreferences sharedPreferences;
    private MainActivity context;

    private Purchases(MainActivity activity, SharedPreferences sharedPreferences) {
        this.context = activity;
        this.sharedPreferences = sharedPreferences;
        mBillingManager = new BillingManager(activity, this);
        // Saved state is restored before the time fetch starts, because the fetch's result is
        // applied to the loaded day count.
        loadData();
        StaticMetod.asyncTaskExecuteCompat(new GetTimeFromSite(), new Void[0]);
    }

    /**
     * Later calls return the existing instance and ignore their arguments.
     */
    public static Purchases newInstance(MainActivity activity, SharedPreferences sharedPreferences) {
        if (purchases == null) {
            purchases = new Purchases(activity, sharedPreferences);
        }
        return purchases;
    }

    public static Purchases getPurchases() {
        return purchases;
    }

    /**
     * Purchases are queried again only after the first setup has reported OK.
     */
    public void onResume() {
        if (mBillingManager != null
                && mBillingManager.getBillingClientResponseCode() == BillingClient.BillingResponse.OK) {
            mBillingManager.queryPurchases();
        }
    }

    public boolean currentTimeAvailable() {
        if (currentTime != 0) return true;
        else return false;
    }

    public void onDestroy() {
        if (mBillingManager != null) {
            mBillingManager.destroy();
        }
    }

    /**
     * Replaces any earlier callback. Passes null old SKUs, so the flow is a plain purchase.
     */
    public void initiatePurchaseFlow(String SkuID, String BillingType, onListen listen) {
        this.listen = listen;
        mBillingManager.initiatePurchaseFlow(SkuID, null, BillingType);
    }

    public BillingManager getBillingManager() {
        return mBillingManager;
    }

    /**
     * Counts whole days from the UTC day numbers (ms / 86400000). For example, lastUpdateTime on
     * day 100 and currentTime on day 102 give res = 2, and 30 days become 28. Subscribers keep
     * their days unchanged. Nothing is saved unless at least one whole day has passed.
     */
    private void updateAmountDays() {
        // Whole days passed since the last stored update
        int res = (int) ((currentTime / 86400000) - (lastUpdateTime / 86400000));
        if (res > 0) {
            if (!isSuperUserSub) {
                amountDays -= res;
            }
            // When the days run out, the stored update time is reset to "0" and the donation flag
            // is cleared. Otherwise the current time is stored, so the next count starts from
            // today.
            if (amountDays <= 0) {
                sharedPreferences.edit().putString("pch_last_update", Encryption.encrypt("0", "gfd9gyj049j8y0j8&(%*(#)J)@M)@(Jm)mm0ih0nv2HN@)*H@)")).commit();
                amountDays = 0;
                isSuperUserReused = false;
            } else {
                sharedPreferences.edit().putString("pch_last_update", Encryption.encrypt(currentTime + "", "gfd9gyj049j8y0j8&(%*(#)J)@M)@(Jm)mm0ih0nv2HN@)*H@)")).commit();
            }
            saveData();
        }
    }

    @Override
    public void onPurchasesUpdated(List<Purchase> purchases) {
        // Collects the subscription flag and the donated days from the whole list. Each donation
        // adds its days, which match BillingConstants.SKU_days, and is sent for consumption so it
        // can be bought again. Unknown SKUs are ignored. For example, 30 and 90 day purchases give
        // amntDays = 120.
        boolean isSub = false;
        int amntDays = 0;
        for (Purchase purchase : purchases) {
            switch (purchase.getSku()) {
                case "donation_subs2":
                    isSub = true;
                    break;
                case "donation_1_30":
                    amntDays += 30;
                    mBillingManager.consumeAsync(purchase.getPurchaseToken());
                    break;
                case "donation_2_90":
                    amntDays += 90;
                    mBillingManager.consumeAsync(purchase.getPurchaseToken());
                    break;
                case "donation_3_150":
                    amntDays += 150;
                    mBillingManager.consumeAsync(purchase.getPurchaseToken());
                    break;
                case "donation_4_300":
                    amntDays += 300;
                    mBillingManager.consumeAsync(purchase.getPurchaseToken());
                    break;
                case "donation_5_600":
                    amntDays += 600;
                    mBillingManager.consumeAsync(purchase.getPurchaseToken());
                    break;
                case "donation_6_1500":
                    amntDays += 1500;
                    mBillingManager.consumeAsync(purchase.getPurchaseToken());
                    break;
            }
        }

        int needUpdateUi = 0;

        // The subscription flag follows the latest list, so a list without the subscription clears
        // it.
        if (isSub != isSuperUserSub) {
            isSuperUserSub = isSub;
            needUpdateUi++;
        }

        // With no stored update time, the current time is written first so that day counting
        // starts from this purchase.
        if(amntDays > 0) {
            if (lastUpdateTime == 0) {
                sharedPreferences.edit().putString("pch_last_update", Encryption.encrypt(currentTime + "", "gfd9gyj049j8y0j8&(%*(#)J)@M)@(Jm)mm0ih0nv2HN@)*H@)")).commit();
            }
            amountDays += amntDays;
            if(amountDays> 0) isSuperUserReused = true;
            else isSuperUserReused = false;
            needUpdateUi++;
        }

        // Saves and refreshes the UI only when the subscription flag or the day count changed.
        if (needUpdateUi > 0) {
            saveData();
            context.refreshUi();
        }
        // The pending callback gets the first purchase in the list and is then cleared. An empty
        // list clears it without calling it.
        if (listen != null) {
            if (purchases.size() > 0) {
                listen.purchasesUpdated(purchases.get(0));
            }
            listen = null;
        }
    }

    @Override
    public void onPurchasesClose() {
        if (listen != null) {
            listen = null;
        }
    }

    @Override
    public void onBillingClientSetupFinished() {
    }

    @Override
    public void onConsumeFinished(String token, int result) {
    }

    /**
     * True if either paid state applies.
     */
    public boolean isSuperUser() {
        return isSuperUserReused || isSuperUserSub;
    }

    public boolean isSuperUserReused() {
        return isSuperUserReused;
    }

    public boolean isSuperUserSub() {
        return isSuperUserSub;
    }

    public int getAmountDays() {
        return amountDays;
    }

    /**
     * Written with apply, so the write is asynchronous, while pch_last_update is written
     * separately with commit.
     */
    private void saveData() {
        sharedPreferences.edit().putBoolean("pch_sub", isSuperUserSub).putString("pch_amountD", Encryption.encrypt(amountDays + "", "gfd9gyj049j8y0j8&(%*(#)J)@M)@(Jm)mm0ih0nv2HN@)*H@)")).apply();
    }

    /**
     * Missing keys give 0. Long.parseLong and Integer.parseInt throw if the decrypted text is not
     * a number. A positive day count turns the donation flag on.
     */
    private void loadData() {
        if (sharedPreferences.contains("pch_last_update")) {
            lastUpdateTime = Long.parseLong(Encryption.decrypt(sharedPreferences.getString("pch_last_update", ""), "gfd9gyj049j8y0j8&(%*(#)J)@M)@(Jm)mm0ih0nv2HN@)*H@)"));
        } else lastUpdateTime = 0;
        isSuperUserSub = sharedPreferences.getBoolean("pch_sub", false);
        if (sharedPreferences.contains("pch_amountD")) {
            amountDays = Integer.parseInt(Encryption.decrypt(sharedPreferences.getString("pch_amountD", ""), "gfd9gyj049j8y0j8&(%*(#)J)@M)@(Jm)mm0ih0nv2HN@)*H@)"));
        } else amountDays = 0;
        if(amountDays> 0) isSuperUserReused = true;
        else isSuperUserReused = false;
    }

    /**
     * Receives the first purchase reported after initiatePurchaseFlow.
     */
    public interface onListen {
        void purchasesUpdated(Purchase purchase);
    }

    /**
     * Fetches the current time in milliseconds from a remote page in the background. Any failure
     * during the fetch or parsing returns 0.
     */
    private class GetTimeFromSite extends AsyncTask<Void, Void, Long> {

        @Override
        protected Long doInBackground(Void... voids) {
            long res = 0;
            try {
                String sCurrentLine = Jsoup.connect("http://time-service.example/apps/res-general/get_milliseconds.html").get().text();
                res = Long.parseLong(sCurrentLine);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return res;
        }

        @Override
        protected void onPostExecute(Long num) {
            super.onPostExecute(num);
            currentTime = num;
            if (currentTime != 0) {
                updateAmountDays();
                sharedPreferences.edit().putString("pch_error_time", Encryption.encrypt("0", "gfd9gyj049j8y0j8&(%*(#)J)@M)@(Jm)mm0ih0nv2HN@)*H@)")).apply();
            } else {
                if (StaticMetod.hasConnection(context)) {
                    int times = 0;
                    if (sharedPreferences.contains("pch_error_time")) {
                        times = Integer.parseInt(Encryption.decrypt(sharedPreferences.getString("pch_error_time", ""), "gfd9gyj049j8y0j8&(%*(#)J)@M)@(Jm)mm0ih0nv2HN@)*H@)"));
                    }
                    // After too many failed fetches while online, fall back to the device clock
                    if (++times > 20) {
                        currentTime = System.currentTimeMillis();
                        sharedPreferences.edit().putString("pch_error_time", Encryption.encrypt("0", "gfd9gyj049j8y0j8&(%*(#)J)@M)@(Jm)mm0ih0nv2HN@)*H@)")).apply();
                    } else {
                        sharedPreferences.edit().putString("pch_error_time", Encryption.encrypt(times + "", "gfd9gyj049j8y0j8&(%*(#)J)@M)@(Jm)mm0ih0nv2HN@)*H@)")).apply();
                    }
                }
            }
        }
    }
}
