/*
 * Thin wrappers over Log.d. One overload uses the fixed TAG; the other lets callers such as
 * BitmapUtils pass their own tag.
 */
package jp.gr.java_conf.siranet.backgroundedit;

import android.util.Log;

/**
 * Debug messages to Logcat.
 */
public class DebugLog {
    static final String TAG = "BackgroundEdit";

    /**
     * Logs message under the app's one fixed tag.
     */
    public static void log(String message) {
        Log.d(TAG, message);
    }

    public static void log(String tag, String message) {
        Log.d(tag, message);
    }
}
