// Stand-in for the Google Mobile Ads AdListener: callbacks with empty defaults. No ad ever loads,
// so none of them is called.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdClosed() {
    }
}
