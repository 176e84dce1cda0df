/*
 * Gates banner and interstitial ads on the purchase state from Purchases, so a super user gets no
 * banner and no interstitial. One interstitial is kept in a static field. createInterstitialAd
 * creates it once and then reuses it. That call must come before startInterstitialAd or
 * startActivityWithInterstitialAd, which read the field without a null check.
 * startActivityWithInterstitialAd starts the given activity either at once or, when an
 * interstitial is shown, from its close callback. Banners are built by createAdView and then
 * passed to initAdBanner.
 */
package ua.peltano.timeofbirth.tools;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import ua.peltano.timeofbirth.billing.Purchases;

/*Класс для работы с рекламой*/
@SuppressWarnings("FieldCanBeLocal")
public class AdSettings extends AdListener {
    /**
     * Shared by all callers and set only once by createInterstitialAd, so a context passed there
     * on a later call is ignored.
     */
    private static InterstitialAd mInterstitialAd;

    public static void getAdRequestInterstitialAd(InterstitialAd interstitialAd) {
        if(!Purchases.getPurchases().isSuperUser()) {
            AdRequest adRequest = new AdRequest.Builder().build();
        }
    }

    /**
     * Hides the banner only for a super user. When getPurchases() returns null, the user is
     * treated as not super and the banner stays visible. A page whose view is not made yet has no
     * banner (null); it applies the state when its view is made.
     */
    public static void initAdBanner(AdView mAdView) {
        if (mAdView == null) return;

        if(Purchases.getPurchases() != null) {
            if (Purchases.getPurchases().isSuperUser()) {
                mAdView.setVisibility(View.GONE);
            } else {
                AdRequest adRequest = new AdRequest.Builder().build();
            }
        } else {
            AdRequest adRequest = new AdRequest.Builder().build();
        }
    }

    /**
     * Does nothing unless the user is not super and an ad has already loaded.
     */
    public static void startInterstitialAd() {
        if (!Purchases.getPurchases().isSuperUser() && mInterstitialAd.isLoaded()) {
            // Setting the listener replaces any listener set by an earlier call, including one
            // from startActivityWithInterstitialAd, so the close callback does only what this call
            // needs.
            mInterstitialAd.setAdListener(new AdListener() {

                @Override
                public void onAdLeftApplication() {
                    super.onAdLeftApplication();
                }

                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    // Runs getAdRequestInterstitialAd after each close, the same step
                    // createInterstitialAd takes after creating the ad.
                    getAdRequestInterstitialAd(mInterstitialAd);
                }
            });
            mInterstitialAd.show();
        }
    }

    public static void startActivityWithInterstitialAd(final Context context, final Intent intent, final Bundle options) {

        if (!Purchases.getPurchases().isSuperUser()) {
            // An ad that has not loaded yet does not hold up navigation; the activity starts at
            // once.
            if (mInterstitialAd.isLoaded()) {
                mInterstitialAd.setAdListener(new AdListener() {

            @Override
            public void onAdLeftApplication() {
                super.onAdLeftApplication();
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
                // Starting here holds navigation until the user dismisses the ad; context, intent
                // and options are the ones captured from this call.
                ContextCompat.startActivity(context, intent, options);
                getAdRequestInterstitialAd(mInterstitialAd);
            }
        });
                mInterstitialAd.show();
            } else {
                ContextCompat.startActivity(context, intent, options);
            }
        } else {
            ContextCompat.startActivity(context, intent, options);
        }
    }

    /**
     * Builds a standard banner-size view for the given ad unit id; the caller attaches it to a
     * layout.
     */
    public static AdView createAdView(android.content.Context context, String AdKey) {
        AdView mAdView = new AdView(context);
        AdSize adSize = AdSize.BANNER;
        mAdView.setAdSize(adSize);
        mAdView.setAdUnitId(AdKey);
        return mAdView;
    }

    public static InterstitialAd createInterstitialAd(android.content.Context context) {
        // Returns the existing instance, so the ad keeps the context from the first call.
        if(mInterstitialAd != null) {
            return mInterstitialAd;
        }
        mInterstitialAd = new InterstitialAd(context);
        mInterstitialAd.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
        AdSettings.getAdRequestInterstitialAd(mInterstitialAd);
        return mInterstitialAd;
    }

}
