// Stand-in for Firebase's FirebaseAnalytics: events and user properties go to Logcat, tag "FirebaseAnalytics".
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.TreeSet;

public class FirebaseAnalytics {

    private static final String TAG = "FirebaseAnalytics";

    private static final FirebaseAnalytics INSTANCE = new FirebaseAnalytics();

    private FirebaseAnalytics() {
    }

    public static class Param {
        public static final String ITEM_ID = "item_id";
        public static final String ITEM_NAME = "item_name";
        public static final String CONTENT_TYPE = "content_type";
    }

    public static class Event {
        public static final String SELECT_CONTENT = "select_content";
    }

    public static FirebaseAnalytics getInstance(Context context) {
        return INSTANCE;
    }

    /** Logs e.g. "logEvent select_content content_type=screen, item_id=a, item_name=b", sorted by name. */
    @SuppressWarnings("deprecation") // Bundle.get: a parameter may be of any type
    public void logEvent(String name, Bundle params) {
        // Any name and parameters are logged as given; the real FirebaseAnalytics checks event
        // names and parameter limits and drops events that break them.
        StringBuilder line = new StringBuilder("logEvent ").append(name);
        if (params != null) {
            String separator = " ";
            for (String key : new TreeSet<>(params.keySet())) {
                line.append(separator).append(key).append('=').append(params.get(key));
                separator = ", ";
            }
        }
        Log.i(TAG, line.toString());
    }

    /** Logs e.g. "setUserProperty country=JP". */
    public void setUserProperty(String name, String value) {
        Log.i(TAG, "setUserProperty " + name + "=" + value);
    }
}
