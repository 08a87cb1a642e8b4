/*
 * Registers itself for activity lifecycle callbacks and counts started activities to tell when the
 * whole app leaves and re-enters the foreground. An app-open ad is loaded once the Mobile Ads SDK
 * reports it is initialized, and is held in appOpenAd. onActivityStarted shows it when the app
 * returns, and dismissing it starts the next load. The static suppression flag is the one piece of
 * state other classes touch; it lets a single return pass without an ad.
 */
package jp.gr.java_conf.siranet.backgroundedit;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.appopen.AppOpenAd;

/**
 * Starts the Mobile Ads SDK, and shows an app-open ad each time the app returns to the
 * foreground, when one is loaded.
 */
public class MyApplication extends Application implements Application.ActivityLifecycleCallbacks {

    /**
     * Set by MainActivity before it launches something outside the app. The next return to the
     * foreground then shows no ad and clears the flag.
     */
    public static Boolean isAppOpenAdSuppressed = false;

    private Activity currentActivity;
    /**
     * startedActivities rises on every start and falls on every stop, so 0 means no activity is
     * visible. wasInBackground is set at that point and never reset. The cold start therefore
     * shows no ad, while every later change from 0 to 1 counts as a return.
     */
    private int startedActivities = 0;
    private boolean wasInBackground = false;
    private AppOpenAd appOpenAd;

    @Override
    public void onCreate() {
        super.onCreate();
        registerActivityLifecycleCallbacks(this);
        // The load waits for initialization to finish. Until an ad loads, appOpenAd stays null and
        // returns show nothing.
        MobileAds.initialize(this, status -> loadAppOpenAd());
    }

    private void loadAppOpenAd() {
        AppOpenAd.load(this, getString(R.string.app_open_ad_unit_id), new AdRequest.Builder().build(),
                new AppOpenAd.AppOpenAdLoadCallback() {
                    @Override
                    public void onAdLoaded(AppOpenAd ad) {
                        appOpenAd = ad;
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        appOpenAd = null;
                    }
                });
    }

    /**
     * Runs when the first activity starts after all had stopped. The held ad is shown once, then
     * dropped, and a new one is loaded when it is dismissed.
     */
    private void onReturnToForeground() {
        if (Boolean.TRUE.equals(isAppOpenAdSuppressed)) {
            isAppOpenAdSuppressed = false;
            return;
        }
        if (appOpenAd != null && currentActivity != null) {
            AppOpenAd ad = appOpenAd;
            // Clearing the field before showing keeps a second quick return from showing the same
            // ad; only dismissal starts a new load.
            appOpenAd = null;
            ad.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdShowedFullScreenContent() {
                    DebugLog.log("check1", "appOpenAd shown");
                }

                @Override
                public void onAdDismissedFullScreenContent() {
                    loadAppOpenAd();
                }
            });
            ad.show(currentActivity);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        currentActivity = activity;
        startedActivities++;
        if (startedActivities == 1 && wasInBackground) {
            onReturnToForeground();
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedActivities--;
        if (startedActivities == 0) {
            wasInBackground = true;
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // The field is cleared only when its own activity is destroyed, so an older activity's
        // destroy can't drop a newer one that has already started.
        if (currentActivity == activity) {
            currentActivity = null;
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }
}
