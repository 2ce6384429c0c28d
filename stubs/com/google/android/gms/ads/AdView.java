// Stand-in for the Google Mobile Ads banner (an ad service, not rebuilt here): a View the layouts
// inflate, with only the members the app calls. It reaches no network and shows nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
    }
}
