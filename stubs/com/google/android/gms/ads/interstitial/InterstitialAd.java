// Stand-in for the Google Mobile Ads SDK's InterstitialAd: no ad server, so loads fail unless a test fills them.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

public class InterstitialAd {

    private static volatile boolean testFill = false;

    private FullScreenContentCallback callback;

    private InterstitialAd() {
    }

    /** Test control: later loads fill (true) or fail with "no fill" (false, the default). */
    public static void setTestFill(boolean fill) {
        testFill = fill;
    }

    /** Reports the loaded ad, or a LoadAdError with code 3 ("no fill"), later on the main thread. */
    public static void load(Context context, String adUnitId, AdRequest request,
            InterstitialAdLoadCallback loadCallback) {
        boolean fill = testFill;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (fill) {
                loadCallback.onAdLoaded(new InterstitialAd());
            } else {
                loadCallback.onAdFailedToLoad(new LoadAdError(3, "no fill"));
            }
        });
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    /** Posts onAdShowedFullScreenContent, then onAdDismissedFullScreenContent, to the main thread. */
    public void show(Activity activity) {
        // The activity is unused and nothing appears on screen; the real InterstitialAd shows the
        // ad over it and reports dismissal only when the user closes it.
        Handler main = new Handler(Looper.getMainLooper());
        main.post(() -> {
            if (callback != null) {
                callback.onAdShowedFullScreenContent();
            }
        });
        main.post(() -> {
            if (callback != null) {
                callback.onAdDismissedFullScreenContent();
            }
        });
    }
}
