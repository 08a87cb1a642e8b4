// Stand-in for the Unity Ads SDK's BannerView: a plain light grey view of the banner size, no ad server.
package com.unity3d.services.banners;

import android.app.Activity;
import android.view.View;

/**
 * Extends plain View, where the SDK's BannerView is a RelativeLayout that holds the ad.
 */
public class BannerView extends View {

    private final String placementId;
    private final UnityBannerSize size;

    public BannerView(Activity activity, String placementId, UnityBannerSize size) {
        super(activity);
        this.placementId = placementId;
        this.size = size;
        setBackgroundColor(0xFFE0E0E0);
    }

    /** With no ad server there is nothing to show, so the view stays as it is. */
    public void load() {
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        int width = Math.round(size.getWidth() * density);
        int height = Math.round(size.getHeight() * density);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }
}
