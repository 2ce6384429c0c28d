// Stand-in for the StartApp ad library (an ad service, not rebuilt here): only the members the
// app calls. It reaches no network and shows nothing over the app.
package com.startapp.android.publish;

import android.content.Context;

public class StartAppAd {

    public StartAppAd(Context context) {
    }

    public void showAd() {
    }

    public void loadAd() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onBackPressed() {
    }
}
