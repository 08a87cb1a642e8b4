// Stand-in for Firebase's FirebaseRemoteConfig: in-app defaults only, fetch fails (no config server).
package com.google.firebase.remoteconfig;

import android.app.ActivityThread;
import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {

    private static FirebaseRemoteConfig instance;

    private volatile Map<String, String> defaults = Collections.emptyMap();

    private FirebaseRemoteConfig() {
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        return Tasks.forResult(null);
    }

    /**
     * Replaces the defaults with the XML resource's entries,
     * {@code <defaultsMap><entry><key>k</key><value>v</value></entry>...</defaultsMap>}. The XML is
     * read from the running application's resources before returning; the Task fails on a parse
     * error.
     */
    public Task<Void> setDefaultsAsync(int resourceId) {
        Map<String, String> values = new HashMap<>();
        try (XmlResourceParser parser = ActivityThread.currentApplication().getResources().getXml(resourceId)) {
            String key = null;
            String value = null;
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    if ("key".equals(parser.getName())) {
                        key = parser.nextText();
                    } else if ("value".equals(parser.getName())) {
                        value = parser.nextText();
                    }
                } else if (event == XmlPullParser.END_TAG && "entry".equals(parser.getName())) {
                    if (key != null) {
                        values.put(key, value != null ? value : "");
                    }
                    key = null;
                    value = null;
                }
                event = parser.next();
            }
        } catch (XmlPullParserException | IOException e) {
            return Tasks.forException(e);
        }
        defaults = values;
        return Tasks.forResult(null);
    }

    /** Fails: there is no config server. */
    public Task<Void> fetch() {
        return Tasks.forException(new Exception("no config server"));
    }

    /** Nothing was fetched, so there is nothing to activate: false. */
    public Task<Boolean> activate() {
        return Tasks.forResult(false);
    }

    /** True when the value is "true" in any case; false when absent. */
    public boolean getBoolean(String key) {
        return "true".equalsIgnoreCase(defaults.get(key));
    }

    /** 0 when absent or not a number. */
    public long getLong(String key) {
        try {
            return Long.parseLong(defaults.get(key));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** "" when absent. */
    public String getString(String key) {
        String value = defaults.get(key);
        return value != null ? value : "";
    }
}
