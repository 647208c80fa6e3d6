/*
 * Drives StartActivity's photo flow. The Portrait or Shape button opens a source dialog,
 * permissions are asked when missing, and the camera or gallery intent is started for a result.
 * That result opens MainActivity or ShapeBlurActivity with a file path under IMAGES and a rotation
 * in degrees under ORIENTS. Request codes are fixed: 100 camera, 101 gallery, 102 collection
 * permission, 104 camera permissions, 105 gallery permission. The ImagePicker singleton is the one
 * the activity uses, so the test reads the chosen camera path from it and also checks its uri and
 * rotation helpers directly.
 */
package com.mibenex.autoblur.start;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_MEDIA_IMAGES;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.mibenex.autoblur.R;
import com.mibenex.autoblur.collection.CollectionActivity;
import com.mibenex.autoblur.edit.MainActivity;
import com.mibenex.autoblur.utils.ImagePicker;
import com.mibenex.shapeblur.activity.ShapeBlurActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PickPhotoTest {
    /**
     * Order matters: one test compares this array element by element with the permissions the
     * activity requested.
     */
    private static final String[] PERMISSIONS = {CAMERA, READ_MEDIA_IMAGES};
    /**
     * Only image reading is asked for the collection and the gallery.
     */
    private static final String[] STORAGE = {READ_MEDIA_IMAGES};
    private ActivityController<StartActivity> controller;
    private StartActivity activity;
    private ShadowActivity shadow;
    private final ImagePicker picker = ImagePicker.getInstance();

    @Before
    public void setUp() {
        // FileProvider caches its roots, and each test has new folders.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        // setup runs create, start and resume, so the buttons take clicks at once. No permission
        // is granted here, so Robolectric reports all of them denied until a test grants them.
        controller = Robolectric.buildActivity(StartActivity.class).setup();
        activity = controller.get();
        shadow = shadowOf(activity);
    }

    // Taps Portrait or Shape, then Camera (0) or Gallery (1) in the source dialog.
    private void pick(int button, int source) {
        activity.findViewById(button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, source, source);
        // Lets the click's posted work run, so a permission request or picker start can be read
        // from the shadow right after.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void writeJpeg(OutputStream out) throws Exception {
        // An 8x4 bitmap is enough for BitmapFactory to decode the result.
        Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        // Closes the stream itself, so each caller hands over a fresh stream and must not use it
        // again.
        out.close();
    }

    private static File jpeg(File file, int exifOrientation) throws Exception {
        writeJpeg(new FileOutputStream(file));
        // The EXIF tag is added after the JPEG is written, and saveAttributes rewrites the same
        // file in place.
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(exifOrientation));
        exif.saveAttributes();
        return file;
    }

    @Test
    public void cameraPhotoOpensPortraitEditor() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(PERMISSIONS);
        pick(R.id.llPortrait, 0);
        ShadowActivity.IntentForResult capture = shadow.getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        // 100 is the camera request code, matched again when the result comes back.
        assertEquals(100, capture.requestCode);

        // The camera app writes to the output uri, which leads to the reported path.
        String path = picker.getCameraImagePath();
        // EXIF orientation 6 means a 90 degree turn, which the editor must receive as ORIENTS 90.
        jpeg(new File(path), 6);
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Decoding through the camera's output uri proves that the uri and the reported path lead
        // to the same file.
        try (InputStream in = activity.getContentResolver().openInputStream(output)) {
            assertNotNull(BitmapFactory.decodeStream(in));
        }

        // The screen may be recreated while the camera app is open.
        activity = controller.recreate().get();
        shadow = shadowOf(activity);
        shadow.receiveResult(capture.intent, Activity.RESULT_OK, null);
        Intent editor = shadow.getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(path, editor.getStringExtra("IMAGES"));
        // A default of -1 tells a missing extra apart from a rotation of 0.
        assertEquals(90, editor.getIntExtra("ORIENTS", -1));
    }

    @Test
    public void galleryPictureOpensShapeEditor() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(PERMISSIONS);
        pick(R.id.llShape, 1);
        ShadowActivity.IntentForResult gallery = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, gallery.intent.getAction());
        assertEquals("image/*", gallery.intent.getType());
        assertEquals(101, gallery.requestCode);

        // A picture in MediaStore, which keeps its rotation.
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "p.jpg");
        // writeJpeg adds no EXIF, so the 180 the editor gets can only come from this MediaStore
        // row.
        values.put(MediaStore.Images.Media.ORIENTATION, 180);
        Uri uri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        writeJpeg(activity.getContentResolver().openOutputStream(uri));
        shadow.receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(uri));
        Intent editor = shadow.getNextStartedActivity();
        assertEquals(ShapeBlurActivity.class.getName(), editor.getComponent().getClassName());
        // A readable copy of the picked content.
        assertNotNull(BitmapFactory.decodeFile(editor.getStringExtra("IMAGES")));
        assertEquals(180, editor.getIntExtra("ORIENTS", -1));
    }

    @Test
    public void missingPermissionsAskedThenContinue() {
        activity.findViewById(R.id.llCollection).performClick();
        // Nothing is granted yet, so the collection button asks first, using request code 102.
        assertEquals(102, shadow.getLastRequestedPermission().requestCode);
        // Granting storage in the callback goes on to the collection screen without a second tap.
        activity.onRequestPermissionsResult(102, STORAGE, new int[]{PERMISSION_GRANTED});
        assertEquals(CollectionActivity.class.getName(),
                shadow.getNextStartedActivity().getComponent().getClassName());

        pick(R.id.llPortrait, 0);
        assertEquals(104, shadow.getLastRequestedPermission().requestCode);
        // The camera flow asks for camera and image reading together, in this order.
        assertArrayEquals(PERMISSIONS, shadow.getLastRequestedPermission().requestedPermissions);
        activity.onRequestPermissionsResult(104, PERMISSIONS, new int[]{PERMISSION_GRANTED, PERMISSION_GRANTED});
        assertEquals(100, shadow.getNextStartedActivityForResult().requestCode);

        pick(R.id.llShape, 1);
        assertEquals(105, shadow.getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(105, STORAGE, new int[]{PERMISSION_GRANTED});
        assertEquals(101, shadow.getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void deniedPermissionsAndEmptyResultsOpenNothing() {
        // One denial among the results is enough to open nothing, and so is a single denied
        // storage permission.
        activity.onRequestPermissionsResult(104, PERMISSIONS, new int[]{PERMISSION_GRANTED, PERMISSION_DENIED});
        activity.onRequestPermissionsResult(105, STORAGE, new int[]{PERMISSION_DENIED});
        assertNull(shadow.getNextStartedActivity());

        shadowOf(activity.getApplication()).grantPermissions(PERMISSIONS);
        pick(R.id.llPortrait, 0);
        // A cancelled camera result must not open the portrait editor.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        pick(R.id.llShape, 1);
        // A gallery result that is OK but has no data uri must not open the shape editor either.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
        // The last activity started is the picker, not an editor.
        assertNull(shadow.getNextStartedActivity().getComponent());
    }

    @Test
    public void pathAndRotationRules() throws Exception {
        // EXIF orientations 3, 8 and 1 are 180, 270 and 0 degrees.
        File file = jpeg(new File(activity.getCacheDir(), "r.jpg"), 3);
        // A file uri maps straight back to its own path.
        assertEquals(file.getPath(), picker.getPathFromUri(activity, Uri.fromFile(file)));

        // EXIF 3 read from the path gives 180.
        assertEquals(180, picker.getOrientationFromPath(file.getPath()));
        // A provider without MediaStore's rotation column gives 0.
        assertEquals(0, picker.getOrientationFromUri(activity, picker.getUri(activity, file)));

        // jpeg rewrites the same file each time, so every call replaces the previous orientation.
        assertEquals(270, picker.getOrientationFromPath(jpeg(file, 8).getPath()));
        assertEquals(0, picker.getOrientationFromPath(jpeg(file, 1).getPath()));
    }
}
