// Stand-in for the Google Mobile Ads library (an ad service, not rebuilt here): only the members
// the app calls. A request carries nothing; no ad is ever fetched.
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
