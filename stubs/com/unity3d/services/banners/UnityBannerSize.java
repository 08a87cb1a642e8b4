// Stand-in for the Unity Ads SDK's UnityBannerSize: a width and height in dp.
package com.unity3d.services.banners;

public class UnityBannerSize {

    private final int width;
    private final int height;

    public UnityBannerSize(int widthDp, int heightDp) {
        this.width = widthDp;
        this.height = heightDp;
    }

    /** Width in dp. */
    public int getWidth() {
        return width;
    }

    /** Height in dp. */
    public int getHeight() {
        return height;
    }
}
