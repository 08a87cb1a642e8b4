/*
 * Subclasses call these methods to put one banner into each of two RelativeLayout slots, ad_area
 * and ad_area2. All four public methods go through two private loaders. Each loader builds its
 * banner view and hands it to addCentered to be wrapped and centred in the slot. Only then does it
 * start the ad load.
 */
package jp.gr.java_conf.siranet.backgroundedit;

import android.app.Activity;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.gson.Gson;
import com.unity3d.services.banners.BannerView;
import com.unity3d.services.banners.UnityBannerSize;

/**
 * Places the banners: AdMob or Unity Ads, into the layout's ad_area and ad_area2, each centred.
 */
public abstract class BaseAdActivity extends AppCompatActivity {

    /**
     * Each activity instance gets a new Storage, so this field does not share the chosen ad
     * network between activities.
     */
    protected Storage storage = new Storage();
    protected Gson gson = new Gson();

    /**
     * Adds an AdMob banner to activity's ad_area and loads it.
     */
    public void loadBanner(Activity activity, String adUnitId, AdSize adSize) {
        // Looks up ad_area in the activity passed in, not in this one. If that layout has no
        // ad_area, addCentered gets null and throws NullPointerException.
        loadAdMobBanner(activity, R.id.ad_area, adUnitId, adSize);
    }

    /**
     * Adds an AdMob banner to activity's ad_area2 and loads it.
     */
    public void loadBanner2(Activity activity, String adUnitId, AdSize adSize) {
        loadAdMobBanner(activity, R.id.ad_area2, adUnitId, adSize);
    }

    /**
     * Adds a 320x50 Unity Ads banner to ad_area and loads it.
     */
    public void loadUnityBanner(String placementId) {
        loadUnityAdsBanner(R.id.ad_area, placementId);
    }

    /**
     * Adds a 320x50 Unity Ads banner to ad_area2 and loads it.
     */
    public void loadUnityBanner2(String placementId) {
        loadUnityAdsBanner(R.id.ad_area2, placementId);
    }

    private void loadAdMobBanner(Activity activity, int areaId, String adUnitId, AdSize adSize) {
        AdView adView = new AdView(activity);
        adView.setAdUnitId(adUnitId);
        adView.setAdSize(adSize);
        addCentered(activity.findViewById(areaId), adView);
        adView.loadAd(new AdRequest.Builder().build());
    }

    private void loadUnityAdsBanner(int areaId, String placementId) {
        // The Unity banner is always 320x50, whatever the screen width. On the AdMob path the
        // caller passes the size instead.
        BannerView bannerView = new BannerView(this, placementId, new UnityBannerSize(320, 50));
        addCentered(findViewById(areaId), bannerView);
        bannerView.load();
    }

    /**
     * findViewById's result is cast to RelativeLayout at the call sites, so a slot of any other
     * view type throws ClassCastException; subclasses of RelativeLayout are fine.
     */
    private static void addCentered(RelativeLayout area, View banner) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // WRAP_CONTENT lets the banner take its own measured size, and CENTER_IN_PARENT puts it in
        // the middle of the slot in both directions.
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        area.addView(banner, params);
    }
}
