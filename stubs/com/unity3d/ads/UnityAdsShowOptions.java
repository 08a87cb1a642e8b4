// Stand-in for the Unity Ads SDK's UnityAdsShowOptions: no options.
package com.unity3d.ads;

public class UnityAdsShowOptions {
}
