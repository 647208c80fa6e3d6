/*
 * Launches whichever activity the manifest's launcher intent names and waits for it to hand over
 * to StartActivity. It then checks what the launch did: the progress bar is full, two Remote
 * Config flags read true, and pictures were moved from an Auto Blur folder at the storage root
 * into Pictures/Auto Blur with broadcasts sent. The old folder is filled before launch, and the
 * start screen is built from the very intent the splash sent.
 */
package com.mibenex.autoblur.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.mibenex.autoblur.R;
import com.mibenex.autoblur.start.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Starts the app as a launcher does and follows it to the start screen. Each screen it shows is
 * written to target/screens/ (README: starting the app).
 */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void launchMovesOldPicturesAndOpensStartScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File oldFolder = new File(Environment.getExternalStorageDirectory(), "Auto Blur");
        oldFolder.mkdirs();
        // Two pictures and one non-picture file: the asserts below expect only the .jpg and .png
        // to move, while notes.txt stays where it was.
        for (String name : new String[]{"a.jpg", "b.png", "notes.txt"}) {
            new FileOutputStream(new File(oldFolder, name)).close();
        }

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Taking the class from the launch intent rather than naming it means the test follows
        // whatever the manifest marks as launcher; asSubclass throws if that class is not an
        // Activity.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity splash = Robolectric.buildActivity(launcher, launch).setup().get();
        // Runs the work posted during setup, so the splash screenshot shows the laid-out screen.
        shadowOf(Looper.getMainLooper()).idle();
        writeScreen(splash, "splash");

        Intent next = null;
        // Polls up to 100 rounds of 100 ms, about 10 s, for the hand-over, idling the main looper
        // each round so posted steps can run.
        for (int i = 0; i < 100 && next == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(splash).getNextStartedActivity();
        }
        assertNotNull(next);
        assertEquals(StartActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // The bar must read 100, its full value, by the time the next screen is started.
        assertEquals(100, ((ProgressBar) splash.findViewById(R.id.progress)).getProgress());
        // With the stubbed Remote Config, whose fetch always fails, getBoolean can only return
        // true if the launch loaded defaults that hold these keys as true.
        assertTrue(FirebaseRemoteConfig.getInstance().getBoolean("is_background"));
        assertTrue(FirebaseRemoteConfig.getInstance().getBoolean("is_sketch"));

        File pictures = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Auto Blur");
        assertTrue(new File(pictures, "a.jpg").exists());
        assertTrue(new File(pictures, "b.png").exists());
        assertFalse(new File(oldFolder, "a.jpg").exists());
        assertTrue(new File(oldFolder, "notes.txt").exists());
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        // Exactly four broadcasts are expected for the two moved pictures; only the first one's
        // action is checked.
        assertEquals(4, broadcasts.size());
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, broadcasts.get(0).getAction());

        // Reusing the splash's intent gives StartActivity the same extras it would get on a
        // device.
        Activity start = Robolectric.buildActivity(StartActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        writeScreen(start, "start");
    }

    /**
     * Draws the whole window into a bitmap the size of the decor view. The decor must already be
     * laid out, since createBitmap throws on a width or height of 0.
     */
    private static void writeScreen(Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        // A relative path, so the PNG lands under the working directory of the test run.
        File folder = new File("target/screens");
        folder.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(folder, name + ".png"))) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
