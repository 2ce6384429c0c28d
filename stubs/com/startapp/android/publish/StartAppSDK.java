// Stand-in for the StartApp ad library's setup (an ad service, not rebuilt here): only the member
// the app calls. It registers nothing and reaches no network.
package com.startapp.android.publish;

import android.app.Activity;

public class StartAppSDK {

    public static void init(Activity activity, String developerId, String appId, boolean returnAds) {
    }
}
