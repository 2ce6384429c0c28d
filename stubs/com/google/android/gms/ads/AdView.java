// Stand-in for the Google Mobile Ads banner (an ad service, not rebuilt here): a view group the
// layouts inflate, with only the members the app calls. Like a real banner it takes no room until an
// ad is shown, and this one reaches no network and never shows one.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
    }
}
