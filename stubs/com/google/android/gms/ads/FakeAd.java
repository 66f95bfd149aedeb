// Part of the Google Mobile Ads stand-in (not servable here; not a class of the real library): the
// shared load/show behaviour. A load with an empty ad unit id fails with a LoadAdError, any other
// loads; showing reports shown, then dismissed. Every callback is posted to the main thread, so it
// arrives later, as on a device.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

public abstract class FakeAd {
    private FullScreenContentCallback callback;

    public FullScreenContentCallback getFullScreenContentCallback() { return callback; }
    public void setFullScreenContentCallback(FullScreenContentCallback callback) { this.callback = callback; }

    /** Posts onLoaded, or onFailed with a LoadAdError when the ad unit id is empty. */
    public static void load(String adUnitId, Runnable onLoaded, java.util.function.Consumer<LoadAdError> onFailed) {
        main().post(() -> {
            if (adUnitId == null || adUnitId.isEmpty()) onFailed.accept(new LoadAdError(1, "Invalid ad unit id: empty.", "com.google.android.gms.ads"));
            else onLoaded.run();
        });
    }

    private static Handler main() { return new Handler(Looper.getMainLooper()); }

    /** Posts shown (then whenShown), then dismissed; the callback is read when each event arrives. */
    protected void showAd(Runnable whenShown) {
        main().post(() -> {
            if (callback != null) { callback.onAdShowedFullScreenContent(); callback.onAdImpression(); }
            if (whenShown != null) whenShown.run();
            main().post(() -> { if (callback != null) callback.onAdDismissedFullScreenContent(); });
        });
    }
}
