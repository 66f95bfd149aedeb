// Stand-in for Google Mobile Ads' InterstitialAd (not servable here): load, show, fullScreenContentCallback.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FakeAd;

public abstract class InterstitialAd extends FakeAd {
    public static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback callback) {
        FakeAd.load(adUnitId, () -> callback.onAdLoaded(new InterstitialAd() {}), callback::onAdFailedToLoad);
    }

    public void show(Activity activity) { showAd(null); }
}
