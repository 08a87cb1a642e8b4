// Stand-in for Firebase's FirebaseAnalytics: events and user properties go to Logcat, tag "FirebaseAnalytics".
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

public class FirebaseAnalytics {

    private static final String TAG = "FirebaseAnalytics";
    /** These lead a logged event's parameters, in this order; any others follow sorted by name. */
    private static final List<String> LEADING_PARAMS =
            Arrays.asList(Param.ITEM_ID, Param.ITEM_NAME, Param.CONTENT_TYPE);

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

    /** Logs e.g. "logEvent select_content item_id=a, item_name=b, content_type=screen". */
    @SuppressWarnings("deprecation") // Bundle.get: a parameter may be of any type
    public void logEvent(String name, Bundle params) {
        StringBuilder line = new StringBuilder("logEvent ").append(name);
        if (params != null) {
            List<String> keys = new ArrayList<>();
            for (String key : LEADING_PARAMS) {
                if (params.containsKey(key)) {
                    keys.add(key);
                }
            }
            for (String key : new TreeSet<>(params.keySet())) {
                if (!keys.contains(key)) {
                    keys.add(key);
                }
            }
            for (int i = 0; i < keys.size(); i++) {
                String key = keys.get(i);
                line.append(i == 0 ? " " : ", ").append(key).append('=').append(params.get(key));
            }
        }
        Log.i(TAG, line.toString());
    }

    /** Logs e.g. "setUserProperty country=JP". */
    public void setUserProperty(String name, String value) {
        Log.i(TAG, "setUserProperty " + name + "=" + value);
    }
}
