package com.google.firebase.remoteconfig;

import android.app.ActivityThread;
import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.xmlpull.v1.XmlPullParser;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Firebase Remote Config, which is not served and whose server can't be reached
 * here: it serves the defaults read from an xml resource, and every fetch fails.
 */
public class FirebaseRemoteConfig {
    private static FirebaseRemoteConfig instance;
    private final Map<String, String> defaults = new HashMap<>();
    private FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings.Builder().build();

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        this.settings = settings;
        return Tasks.forResult(null);
    }

    /**
     * Reads the key and value of each entry of a defaults map, as the real library's xml holds
     * them. Like Firebase, it finds the application without being handed a context.
     */
    public Task<Void> setDefaultsAsync(int resourceId) {
        XmlResourceParser parser = ActivityThread.currentApplication().getResources().getXml(resourceId);
        try {
            String tag = null, key = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                } else if (event == XmlPullParser.END_TAG) {
                    tag = null;
                } else if (event == XmlPullParser.TEXT && "key".equals(tag)) {
                    key = parser.getText().trim();
                } else if (event == XmlPullParser.TEXT && "value".equals(tag)) {
                    defaults.put(key, parser.getText().trim());
                }
            }
        } catch (Exception e) {
            return Tasks.forException(e);
        } finally {
            parser.close();
        }
        return Tasks.forResult(null);
    }

    public FirebaseRemoteConfigInfo getInfo() {
        return new FirebaseRemoteConfigInfo() {
            @Override
            public FirebaseRemoteConfigSettings getConfigSettings() {
                return settings;
            }
        };
    }

    public Task<Void> fetch(long minimumFetchIntervalInSeconds) {
        return Tasks.forException(new IOException("no Remote Config server can be reached"));
    }

    public Task<Boolean> activate() {
        return Tasks.forResult(false);
    }

    /**
     * Only the text "true", in any case, counts as true here; Firebase also accepts values such as
     * "1", "yes" or "on" as true.
     */
    public boolean getBoolean(String key) {
        return Boolean.parseBoolean(defaults.get(key));
    }
}
