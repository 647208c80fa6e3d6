/*
 * Writes bitmaps as JPEG files, either into the app cache under a given name or into a shared
 * Pictures folder under a timestamped name. Both go through writeJpg, which reports failure with
 * an empty path instead of an exception. The class also decodes drawable resources and converts dp
 * to pixels.
 */
package com.mibenex.autoblur.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageSaver {

    public static Bitmap loadDrawableBitmap(Context context, int resId) {
        return BitmapFactory.decodeResource(context.getResources(), resId);
    }

    /**
     * Writes a temporary jpg into the cache folder and returns its path, or "" when it fails.
     * AdjustActivity deletes it when it closes.
     */
    public static String saveBitmap(Context context, String name, int quality, Bitmap bitmap) {
        // Saving again under the same name overwrites the earlier file.
        return writeJpg(new File(context.getCacheDir(), name + ".jpg"), quality, bitmap);
    }

    /**
     * Writes the picture into Pictures/Auto Blur, the folder CollectionActivity lists, tells the
     * media scanner and returns its path, or "" when it fails.
     */
    public static String saveBitmap(Context context, Bitmap bitmap) {
        File folder = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES).getAbsolutePath() + File.separator + "Auto Blur");
        // The result of mkdirs is not checked; if the folder is missing, writeJpg fails and
        // returns the empty path.
        folder.mkdirs();
        File file = new File(folder, "IMG_" + System.currentTimeMillis() + ".jpg");
        String path = writeJpg(file, 100, bitmap);
        if (!path.isEmpty()) {
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
        }
        return path;
    }

    public static int dpToPx(Context context, int dp) {
        // Density 2.75 turns 16 dp into 44 pixels.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    private static String writeJpg(File file, int quality, Bitmap bitmap) {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A compress call that returns false also falls through to the empty path.
            if (bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)) {
                return file.getAbsolutePath();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }
}
