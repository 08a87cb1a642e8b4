// Stand-in for the Google Mobile Ads SDK's RewardedAd: no ad server, so loads fail unless a test fills them.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

public class RewardedAd {

    private static volatile boolean testFill = false;
    private static volatile boolean testUserWatches = false;

    private FullScreenContentCallback callback;

    private RewardedAd() {
    }

    /** Test control: later loads fill (true) or fail with "no fill" (false, the default). */
    public static void setTestFill(boolean fill) {
        testFill = fill;
    }

    /** Test control: the user of later shows watches to the end and earns the reward (default false). */
    public static void setTestUserWatches(boolean watches) {
        testUserWatches = watches;
    }

    /** Reports the loaded ad, or a LoadAdError with code 3 ("no fill"), later on the main thread. */
    public static void load(Context context, String adUnitId, AdRequest request,
            RewardedAdLoadCallback loadCallback) {
        boolean fill = testFill;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (fill) {
                loadCallback.onAdLoaded(new RewardedAd());
            } else {
                loadCallback.onAdFailedToLoad(new LoadAdError(3, "no fill"));
            }
        });
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    /**
     * Posts to the main thread, in order: onAdShowedFullScreenContent, onUserEarnedReward (amount
     * 1, only when the test said the user watches), onAdDismissedFullScreenContent.
     */
    public void show(Activity activity, OnUserEarnedRewardListener rewardListener) {
        // Nothing is displayed and the activity is unused; the real RewardedAd shows the ad over
        // it and reports dismissal when the user closes it.
        Handler main = new Handler(Looper.getMainLooper());
        main.post(() -> {
            if (callback != null) {
                callback.onAdShowedFullScreenContent();
            }
        });
        if (testUserWatches) {
            // The amount is fixed at 1, whatever the ad unit is set to give.
            main.post(() -> rewardListener.onUserEarnedReward(new RewardItem() {
                @Override
                public int getAmount() {
                    return 1;
                }
            }));
        }
        main.post(() -> {
            if (callback != null) {
                callback.onAdDismissedFullScreenContent();
            }
        });
    }
}
