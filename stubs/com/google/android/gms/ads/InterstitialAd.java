// Stand-in for the Google Mobile Ads interstitial (an ad service, not rebuilt here): only the
// members the app calls. With no network a load never completes, so it is never loaded and
// show() has nothing to draw over the app.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void loadAd(AdRequest request) {
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
