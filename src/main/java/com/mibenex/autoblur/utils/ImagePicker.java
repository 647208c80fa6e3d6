/*
 * A single shared instance handles both picture sources. The check methods request missing
 * permissions under codes 102, 104 and 105 and return false, and the answer arrives in the
 * activity's permission callback with that code. openCamera and startGalleryPicker start
 * activities under codes 100 and 101. A camera result is read back through getCameraImagePath, a
 * gallery result through getPathFromUri, and either one's rotation through the two orientation
 * methods.
 */
package com.mibenex.autoblur.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Asks for the permissions, starts the camera or the gallery picker, and turns what they give
 * back into a path and a rotation the editors can use.
 */
public class ImagePicker {
    // From SDK 33 the storage permissions are no longer granted; READ_MEDIA_IMAGES takes their place.
    private static final String STORAGE_PERMISSION = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.WRITE_EXTERNAL_STORAGE;

    /**
     * Created on first use and held in a static field, so the camera path stays available between
     * starting the camera and handling its result.
     */
    private static ImagePicker instance;

    /**
     * Set by openCamera before the camera starts, null until then, and replaced by each call.
     */
    private String cameraImagePath;

    public static ImagePicker getInstance() {
        if (instance == null) {
            instance = new ImagePicker();
        }
        return instance;
    }

    public boolean checkCameraPermission(Activity activity) {
        return checkPermissions(activity, new String[]{Manifest.permission.CAMERA, STORAGE_PERMISSION}, 104);
    }

    public boolean checkGalleryPermission(Activity activity) {
        return checkPermissions(activity, new String[]{STORAGE_PERMISSION}, 105);
    }

    public boolean checkCollectionPermission(Activity activity) {
        return checkPermissions(activity, new String[]{STORAGE_PERMISSION}, 102);
    }

    // True when all are granted; otherwise asks for them, and the activity gets requestCode back.
    private boolean checkPermissions(Activity activity, String[] permissions, int requestCode) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                // Asks for the whole list as soon as one permission is missing, and stops
                // checking.
                ActivityCompat.requestPermissions(activity, permissions, requestCode);
                return false;
            }
        }
        return true;
    }

    public void openCamera(Activity activity) {
        // The timestamp gives each capture its own file name in the cache folder.
        File file = new File(activity.getCacheDir(), "camera_" + System.currentTimeMillis() + ".jpg");
        cameraImagePath = file.getAbsolutePath();
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera app writes the picture to this content uri, which is why the path is stored
        // first; the authority must match the provider the app declares.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, getUri(activity, file));
        activity.startActivityForResult(intent, 100);
    }

    public String getCameraImagePath() {
        return cameraImagePath;
    }

    public Intent getPickImageIntent() {
        // ACTION_OPEN_DOCUMENT returns a content uri that getPathFromUri can copy;
        // CATEGORY_OPENABLE limits the choice to items that can be opened as a stream.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        return intent;
    }

    public void startGalleryPicker(Activity activity, Intent intent) {
        activity.startActivityForResult(intent, 101);
    }

    // A file uri's own path; other content is copied into the cache, where the editors can decode it.
    public String getPathFromUri(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        // Each pick gets a new timestamped cache file without an extension.
        File file = new File(context.getCacheDir(), "picked_" + System.currentTimeMillis());
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int count;
            // Copies in 8 KB chunks until read returns -1 at the end of the stream.
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
        } catch (IOException e) {
            // A failed open or copy gives null, so callers must check the result before decoding.
            return null;
        }
        return file.getAbsolutePath();
    }

    // The rotation MediaStore keeps for the picture; 0 when the provider has none.
    public int getOrientationFromUri(Context context, Uri uri) {
        int orientation = 0;
        Cursor cursor = context.getContentResolver().query(uri,
                new String[]{MediaStore.Images.ImageColumns.ORIENTATION}, null, null, null);
        if (cursor != null) {
            int column = cursor.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION);
            // A provider without the orientation column gives -1, and an empty cursor fails
            // moveToFirst; both leave the result at 0.
            if (column >= 0 && cursor.moveToFirst()) {
                orientation = cursor.getInt(column);
            }
            cursor.close();
        }
        return orientation;
    }

    public int getOrientationFromPath(String path) {
        try {
            // Only the three plain rotations map to degrees; flipped or transposed tags, a missing
            // tag or an unreadable file all give 0.
            switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
            }
        } catch (IOException e) {
        }
        return 0;
    }

    public Uri getUri(Context context, File file) {
        return FileProvider.getUriForFile(context, "com.mibenex.autoblur.fileprovider", file);
    }
}
