// Stand-in for the Unity Ads SDK's UnityAds: no ad server, so loads fail with NO_FILL unless a test fills them.
package com.unity3d.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

public class UnityAds {

    private static volatile boolean testFill = false;
    private static volatile boolean testUserWatches = false;

    /** Placements loaded and not yet shown; touched on the main thread only. */
    private static final Set<String> loadedPlacements = new HashSet<>();

    private UnityAds() {
    }

    /**
     * Empty here, so no failure value exists; the SDK's enum has values such as INTERNAL_ERROR and
     * INVALID_ARGUMENT.
     */
    public enum UnityAdsInitializationError {
    }

    public enum UnityAdsLoadError {
        NO_FILL
    }

    public enum UnityAdsShowError {
        NOT_READY
    }

    public enum UnityAdsShowCompletionState {
        COMPLETED,
        SKIPPED
    }

    /** Test control: later loads fill (true) or fail with NO_FILL (false, the default). */
    public static void setTestFill(boolean fill) {
        testFill = fill;
    }

    /** Test control: the user of later shows watches to the end, COMPLETED, or skips, SKIPPED (default). */
    public static void setTestUserWatches(boolean watches) {
        testUserWatches = watches;
    }

    /** Reports completion later on the main thread. */
    public static void initialize(Context context, String gameId, boolean testMode,
            IUnityAdsInitializationListener listener) {
        // gameId and testMode are ignored and completion always follows, while the real SDK can
        // call onInitializationFailed.
        if (listener != null) {
            post(listener::onInitializationComplete);
        }
    }

    /** Reports, later on the main thread, the loaded placement or NO_FILL. */
    public static void load(String placementId, IUnityAdsLoadListener listener) {
        boolean fill = testFill;
        post(() -> {
            if (fill) {
                loadedPlacements.add(placementId);
                listener.onUnityAdsAdLoaded(placementId);
            } else {
                listener.onUnityAdsFailedToLoad(placementId, UnityAdsLoadError.NO_FILL, "no fill");
            }
        });
    }

    /**
     * Later on the main thread: for a loaded placement onUnityAdsShowStart, then
     * onUnityAdsShowComplete (COMPLETED or SKIPPED), and the placement needs a new load; otherwise
     * onUnityAdsShowFailure with NOT_READY.
     */
    public static void show(Activity activity, String placementId, UnityAdsShowOptions options,
            IUnityAdsShowListener listener) {
        // The activity and options are ignored and nothing is displayed; the state comes from the
        // test switch, not from a viewer.
        UnityAdsShowCompletionState state =
                testUserWatches ? UnityAdsShowCompletionState.COMPLETED : UnityAdsShowCompletionState.SKIPPED;
        post(() -> {
            if (!loadedPlacements.remove(placementId)) {
                listener.onUnityAdsShowFailure(placementId, UnityAdsShowError.NOT_READY, "not ready");
                return;
            }
            listener.onUnityAdsShowStart(placementId);
            post(() -> listener.onUnityAdsShowComplete(placementId, state));
        });
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
