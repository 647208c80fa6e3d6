/*
 * Checks that the ads screen lists one entry for each Remote Config flag that is true, and that
 * tapping an entry opens its store page. open writes the three flags into the config instance's
 * private defaults map, then builds the activity and returns its list. tap clicks one row and
 * returns the data string of the intent started next.
 */
package com.mibenex.autoblur.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.mibenex.autoblur.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AdsActivityTest {
    private AdsActivity activity;

    // Remote Config's stand-in has no setter for its defaults.
    @SuppressWarnings("unchecked")
    private RecyclerView open(boolean background, boolean remove, boolean sketch) throws Exception {
        // The defaults map is reached by reflection and changed in place, so the activity reads
        // these values when it starts.
        Field field = FirebaseRemoteConfig.class.getDeclaredField("defaults");
        field.setAccessible(true);
        Map<String, String> flags = (Map<String, String>) field.get(FirebaseRemoteConfig.getInstance());
        // Flags are stored as the strings "true" or "false".
        flags.put("is_background", "" + background);
        flags.put("is_remove", "" + remove);
        flags.put("is_sketch", "" + sketch);
        activity = Robolectric.buildActivity(AdsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity.findViewById(R.id.rvAds);
    }

    private String tap(RecyclerView list, int i) {
        list.getChildAt(i).performClick();
        return shadowOf(activity).getNextStartedActivity().getDataString();
    }

    @Test
    public void listsFlaggedAppsAndTapOpensStorePage() throws Exception {
        RecyclerView list = open(true, true, true);
        assertEquals(3, list.getChildCount());
        HashSet<String> pages = new HashSet<>();
        for (int i = 0; i < 3; i++) {
            ImageView image = list.getChildAt(i).findViewById(R.id.imgAds);
            // Icons load off the main thread, so each row is polled up to 100 times at 20 ms,
            // idling the looper between tries.
            for (int n = 0; n < 100 && image.getDrawable() == null; n++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertNotNull(image.getDrawable());
            pages.add(tap(list, i));
        }
        // The pages are compared as a set, so row order does not matter.
        assertEquals(new HashSet<>(Arrays.asList("market://details?id=vn.image.blur.background",
                "market://details?id=vn.remove.photo.content", "market://details?id=vn.photo.sketch")), pages);
    }

    @Test
    public void onlyTrueFlagsAreListed() throws Exception {
        // One true flag gives one row, and all false gives an empty list.
        assertEquals(1, open(false, true, false).getChildCount());
        assertEquals(0, open(false, false, false).getChildCount());
    }

    @Test
    public void tapFallsBackToWebStore() throws Exception {
        // Only the web address gets a resolving activity, and checkActivities makes starts fail
        // for intents with no match. The store-scheme intent therefore fails, and the screen falls
        // back to the web page.
        RecyclerView list = open(false, false, true);
        String web = "https://play.google.com/store/apps/details?id=vn.photo.sketch";
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
        shadowOf(activity.getApplication()).checkActivities(true);
        assertEquals(web, tap(list, 0));
    }
}
