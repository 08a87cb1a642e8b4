/*
 * Drives MainActivity through AppTestBase's launch, openEditor and idle helpers to check the ad
 * wiring end to end. It checks which network's banners land in ad_area and ad_area2, and how
 * consent and remote values steer that choice. It also checks when interstitial, reward and
 * app-open ads become due, and how touches on the ad area are counted. Consent is injected as an
 * encoded TC string in the default preferences. Results are read back from views, stored
 * preferences and captured Logcat output.
 */
package jp.gr.java_conf.siranet.backgroundedit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.text.format.DateFormat;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.UserMessagingPlatform;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.iabtcf.encoder.TCStringEncoder;
import com.unity3d.ads.UnityAds;
import com.unity3d.services.banners.BannerView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.time.Instant;
import java.util.Collections;
import java.util.Date;

public class AdsTest extends AppTestBase {

    /**
     * Builds a version 2 TC string that grants exactly the given purposes. It uses commit rather
     * than apply, so the string is on disk before the next assertion reads it. packageName plus
     * _preferences is the default SharedPreferences file.
     */
    private static void consentString(int... purposes) {
        TCStringEncoder.Builder builder = TCStringEncoder.newBuilder().version(2)
                .created(Instant.now()).lastUpdated(Instant.now()).consentLanguage("EN");
        for (int purpose : purposes) {
            builder.addPurposesConsent(purpose);
        }
        RuntimeEnvironment.getApplication().getSharedPreferences(
                        RuntimeEnvironment.getApplication().getPackageName() + "_preferences", 0).edit()
                .putString("IABTCF_TCString", builder.encode()).commit();
    }

    /**
     * Matches a substring in any message ShadowLog captured under tag.
     */
    private static boolean logged(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.contains(text));
    }

    @Test
    public void consentLeadsToAdMobBannersAndTheRemoteDefaultsTimeTheInterstitial() {
        InterstitialAd.setTestFill(true);
        MainActivity activity = launch();
        ViewGroup area = activity.findViewById(R.id.ad_area);
        assertTrue(area.getChildAt(0) instanceof AdView);
        // The slot wraps its banner, so its height in pixels must equal the adaptive banner height
        // converted from dp.
        assertEquals((int) BitmapUtils.dpToPx(BitmapUtils.getAdSize(activity).getHeight(), activity), area.getHeight());
        activity.showRateScreen();
        idle();
        AdView rectangle = (AdView) ((ViewGroup) activity.findViewById(R.id.ad_area2)).getChildAt(0);
        // The rate screen's second slot holds a MEDIUM_RECTANGLE banner, checked the same way.
        assertEquals((int) BitmapUtils.dpToPx(AdSize.MEDIUM_RECTANGLE.getHeight(), activity), rectangle.getHeight());

        // interstitial_interval is 60 s: due at first, not again right after one was shown.
        assertTrue(activity.shouldShowInterstitial());
        activity.showInterstitialAd();
        idle();
        assertFalse(activity.shouldShowInterstitial());
    }

    @Test
    public void aFetchedRemoteBackgroundColourIsTheEditorsBackground() throws Exception {
        FirebaseRemoteConfig.setTestServerValues(Collections.singletonMap("background_color", "bgPink"));
        MainActivity activity = openEditor(photo("p.png", 200, 160, Color.GREEN, Color.RED));
        Bitmap background = ((BitmapView) activity.findViewById(R.id.bgEditBitmapView)).getBitmap();
        assertEquals(activity.getColor(R.color.bgPink), background.getPixel(5, 5));
    }

    @Test
    public void aRequiredConsentWhoseFormCannotLoadStillStartsTheAds() {
        UserMessagingPlatform.setTestConsent(ConsentInformation.ConsentStatus.REQUIRED, true);
        MainActivity activity = launch();
        assertTrue(((ViewGroup) activity.findViewById(R.id.ad_area)).getChildAt(0) instanceof AdView);
    }

    @Test
    public void theConsentStringDecidesWhetherAdMobMayBeUsed() {
        MainActivity activity = launch();
        // The string is written after launch and shouldUseAdmob still follows it, so the check
        // reads the stored string at call time. Leaving out purpose 10 alone flips the answer.
        consentString(1, 2, 7, 9, 10);
        assertTrue(activity.shouldUseAdmob());
        consentString(1, 2, 7, 9);
        assertFalse(activity.shouldUseAdmob());
    }

    @Test
    public void unityAdsServeWhereAdMobMayNotAndItsRewardUnlocksTheStickButton() throws Exception {
        // With only purpose 1 granted, AdMob is ruled out, so both slots must hold Unity
        // BannerViews.
        consentString(1);
        UnityAds.setTestFill(true);
        UnityAds.setTestUserWatches(true);
        MainActivity activity = openEditor(photo("p.png", 200, 160, Color.GREEN, Color.RED));
        assertTrue(((ViewGroup) activity.findViewById(R.id.ad_area)).getChildAt(0) instanceof BannerView);
        assertTrue(((ViewGroup) activity.findViewById(R.id.ad_area2)).getChildAt(0) instanceof BannerView);
        activity.findViewById(R.id.stickButton).performClick();
        // idleUntil keeps running queued work until the condition holds, which gives the rewarded
        // flow time to finish before the log is checked.
        idleUntil(() -> mask(activity, 5, 5) == 170);
        assertTrue(logged("check1", "onUnityAdsShowComplete COMPLETED"));
    }

    @Test
    public void aRewardAdIsDueOnceRewardFreqHoursHavePassed() throws Exception {
        RewardedAd.setTestFill(true);
        MainActivity activity = launch();
        long hour = 60 * 60 * 1000L;
        for (int hours : new int[]{23, 25}) {
            // Each stamp is written in the stored format, 23 and then 25 hours back; only the
            // 25-hour stamp must make the reward ad due.
            String stamp = (String) DateFormat.format("yyyyMMddHHmmss", new Date(System.currentTimeMillis() - hours * hour));
            activity.getSharedPreferences("DataSave", 0).edit().putString("lastShowRewardDateString", stamp).commit();
            assertEquals(hours > 24, activity.shouldShowRewardAd());
        }
    }

    @Test
    public void adAreaTouchesAreCountedAndCutOffPastTheDailyThreshold() {
        MainActivity activity = launch();
        idleUntil(() -> logged("FirebaseAnalytics", "setUserProperty"));
        CustomRelativeLayout area = activity.findViewById(R.id.ad_area);
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0);
        area.setAdTouchLastDate((String) DateFormat.format("yyyyMMdd", new Date()));
        area.setTouchNum(5);
        // On the same day with a count of 5, the first touch still passes through to the ad and
        // the second is intercepted.
        assertFalse(area.onInterceptTouchEvent(down));
        assertTrue(area.onInterceptTouchEvent(down));
        // A new day starts the count again.
        area.setAdTouchLastDate("20180101");
        assertFalse(area.onInterceptTouchEvent(down));
        assertTrue(logged("FirebaseAnalytics", "content_type=Ad, item_id=g01, item_name=g01"));
        controller.pause().stop();
        // Stopping the activity must save the count: 1, after the reset and the single touch that
        // followed.
        assertEquals(1, activity.getSharedPreferences("DataSave", 0).getInt("adTouchNum", 0));
        controller.restart().resume();

        activity.findViewById(R.id.startIDPhotoButton).performClick();
        assertTrue(logged("FirebaseAnalytics", "item_id=g01_startIDPhoto"));
    }

    @Test
    public void theAppOpenAdIsSkippedOnceAfterThePickerReturns() {
        AppOpenAd.setTestFill(true);
        MainActivity activity = launch();
        // Clicking the picker sets MyApplication.isAppOpenAdSuppressed. The stop and restart that
        // follow are a return that shows no ad and clears the flag; the second round then shows
        // the loaded ad.
        activity.findViewById(R.id.choosePictureButton).performClick();
        controller.pause().stop();
        controller.restart().resume();
        idle();
        assertFalse(logged("check1", "appOpenAd shown"));
        assertEquals(Boolean.FALSE, MyApplication.isAppOpenAdSuppressed);

        controller.pause().stop();
        controller.restart().resume();
        idle();
        assertTrue(logged("check1", "appOpenAd shown"));
    }
}
