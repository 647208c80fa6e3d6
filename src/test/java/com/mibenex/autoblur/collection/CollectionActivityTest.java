/*
 * Tests the gallery screen that lists saved pictures in a Pictures/Auto Blur folder on external
 * storage. setUp creates the folder, points external storage at the folder's grandparent, and
 * clears FileProvider's cached roots so shared uris resolve under the new location. open builds
 * the activity, then polls until its loading dialog closes. The tests check which files are
 * listed, that a tap on a thumbnail shares the file, and that deletion depends on the answer in
 * the confirm dialog.
 */
package com.mibenex.autoblur.collection;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.mibenex.autoblur.R;
import com.mibenex.autoblur.share.ShareImageActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CollectionActivityTest {
    /**
     * The folder sits two levels under external storage, in Pictures and then Auto Blur, which is
     * why setUp climbs two parents.
     */
    private final File folder = new File(Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_PICTURES), "Auto Blur");

    @Before
    public void setUp() {
        folder.mkdirs();
        // Pictures under FileProvider's external root, as on a device; drop roots cached before.
        ShadowEnvironment.setExternalStorageDirectory(folder.getParentFile().getParentFile().toPath());
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    // Opens the screen; waits until the worker has loaded and the progress dialog is gone.
    private CollectionActivity open() throws Exception {
        CollectionActivity activity = Robolectric.buildActivity(CollectionActivity.class).setup().get();
        // Polls up to 50 times at 100 ms, which is about five seconds, idling between tries.
        // getLatestDialog is taken to be the loading dialog here.
        for (int i = 0; i < 50 && ShadowDialog.getLatestDialog().isShowing(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return activity;
    }

    /**
     * Taps the cell's delete icon, then presses the given button on the confirm dialog it shows.
     */
    private void tapDelete(View cell, int button) {
        cell.findViewById(R.id.imgDelete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listsSharesAndDeletesSavedPictures() throws Exception {
        // Two PNG files and one JPEG are written, along with an empty .txt file. Only the three
        // images are counted, so the listing filters by type.
        for (String name : new String[]{"a.png", "b.png", "c.jpg"}) {
            try (OutputStream out = new FileOutputStream(new File(folder, name))) {
                Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(name.endsWith(".png")
                        ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
            }
        }
        new FileOutputStream(new File(folder, "d.txt")).close();
        CollectionActivity activity = open();
        GridView grid = activity.findViewById(R.id.gridView);
        assertEquals(3, grid.getAdapter().getCount());
        assertEquals(View.GONE, activity.findViewById(R.id.imgNoImage).getVisibility());

        // getView gives the thumbnail its position as id, so it is taken as the cell's first child.
        View cell = grid.getAdapter().getView(0, null, grid);
        ((ViewGroup) cell).getChildAt(0).performClick();
        // The share intent carries the picture's file path in its IMAGES extra.
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShareImageActivity.class.getName(), share.getComponent().getClassName());
        File shared = new File(share.getStringExtra("IMAGES"));

        // No keeps both the file and the count; Yes deletes the file and drops the count from 3 to
        // 2.
        tapDelete(cell, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(shared.exists());
        assertEquals(3, grid.getAdapter().getCount());

        tapDelete(cell, DialogInterface.BUTTON_POSITIVE);
        assertFalse(shared.exists());
        assertEquals(2, grid.getAdapter().getCount());
    }

    @Test
    public void emptyFolderShowsTheNoImageView() throws Exception {
        // With no pictures written, the screen shows its no-image view.
        assertEquals(View.VISIBLE, open().findViewById(R.id.imgNoImage).getVisibility());
    }
}
