// Stand-in for Google Mobile Ads' AdListener: the callbacks the app overrides, all empty.
// No ad service is reached here, so the stand-in ads never call them.
package com.google.android.gms.ads;

public class AdListener {

    public void onAdLoaded() {
    }

    public void onAdClosed() {
    }

    public void onAdLeftApplication() {
    }
}
