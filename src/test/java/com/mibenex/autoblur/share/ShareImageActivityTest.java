/*
 * Checks that the share screen shows a picture given by path under IMAGES and that its share
 * button sends that picture through a chooser. The picture is written to disk before the activity
 * starts. The test then idles the main looper until the image view gets a drawable. It also checks
 * that the ACTION_SEND inside the chooser carries the picture as a FileProvider content uri with a
 * read grant, and that back finishes the screen.
 */
package com.mibenex.autoblur.share;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.widget.ImageView;

import com.mibenex.autoblur.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ShareImageActivityTest {

    @Test
    public void showsPictureAndSharesItThroughChooser() throws Exception {
        // As on a device, Pictures lies under the external storage root (FileProvider's external-path)
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // The folder and file names here must match the tail of the uri path checked further down.
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Auto Blur");
        dir.mkdirs();
        File picture = new File(dir, "saved.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // The file must hold a decodable image, not zero bytes, so a real 40x30 bitmap is
            // compressed into it.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ShareImageActivity activity = Robolectric.buildActivity(ShareImageActivity.class,
                new Intent().putExtra("IMAGES", picture.getPath())).setup().get();
        ImageView image = activity.findViewById(R.id.share_image);
        // Polls at most 100 rounds of 20 ms, about 2 s, running whatever was posted to the main
        // thread each time; if the drawable never arrives, the assert below fails.
        for (int i = 0; i < 100 && image.getDrawable() == null; i++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(image.getDrawable() != null);

        activity.findViewById(R.id.share_button).performClick();
        // The chooser is the activity started by the click; its EXTRA_INTENT holds the actual
        // send.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The picture leaves as a content uri of the app's FileProvider, not as a file path the
        // receiving app could not open.
        assertEquals("com.mibenex.autoblur.fileprovider", uri.getAuthority());
        assertTrue(uri.getPath().endsWith("/Auto Blur/saved.jpg"));
        // Without this flag the app chosen in the chooser could not read the content uri.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
