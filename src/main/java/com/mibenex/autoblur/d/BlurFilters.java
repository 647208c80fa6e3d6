/*
 * Pixel operations for the editors. Each blur copies the bitmap's pixels into an int array, works
 * on that array and writes the result into a fresh ARGB_8888 bitmap through toBitmap, so the input
 * bitmap is only read. The gaussian, motion and box blurs all run through boxPass, a running-sum
 * average along rows or columns, while the radial blur and pixelation average pixels directly.
 */
package com.mibenex.autoblur.d;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

/**
 * The blurs and bitmap helpers of the editors, computed in Java on the pixels. Every blur returns
 * a new bitmap of the input's size, and a strength of 0 leaves the picture as it is.
 */
public class BlurFilters {

    public static Bitmap gaussianBlur(Bitmap bitmap, int radius) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = getPixels(bitmap);
        // Three box passes come close to a gaussian.
        for (int i = 0; i < 3; i++) {
            // Horizontal then vertical in each round, six passes in all, each in place on the same
            // array, so every pass reads what the one before wrote.
            boxPass(pixels, width, height, radius, true);
            boxPass(pixels, width, height, radius, false);
        }
        return toBitmap(pixels, width, height);
    }

    /**
     * A zoom blur: each pixel is the average of 20 samples on the line from it toward (cx, cy),
     * the last one amount * 19 of the way there.
     */
    public static Bitmap radialBlur(Bitmap bitmap, int cx, int cy, float amount) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = getPixels(bitmap);
        // A separate output array is needed because samples are read from other pixels, which must
        // still hold their original colours.
        int[] result = new int[pixels.length];
        int samples = 20;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int a = 0, r = 0, g = 0, b = 0;
                for (int i = 0; i < samples; i++) {
                    // Sample 0 has scale 1 and is the pixel itself. With amount 0.01 the last
                    // sample (i = 19) has scale 0.81, 19% of the way to the centre. Amount 0 makes
                    // every sample the same pixel, so nothing changes.
                    float scale = 1 - amount * i;
                    // Samples that fall outside the picture are clamped to its nearest edge pixel.
                    int sx = clamp((int) (cx + (x - cx) * scale), width);
                    int sy = clamp((int) (cy + (y - cy) * scale), height);
                    int color = pixels[sy * width + sx];
                    // The unsigned shift keeps alpha in 0..255; a signed shift would go negative
                    // for alpha of 128 and above.
                    a += color >>> 24;
                    r += Color.red(color);
                    g += Color.green(color);
                    b += Color.blue(color);
                }
                result[y * width + x] = Color.argb(a / samples, r / samples, g / samples, b / samples);
            }
        }
        return toBitmap(result, width, height);
    }

    // A horizontal blur over distance / 5 pixels on each side.
    public static Bitmap motionBlur(Context context, Bitmap bitmap, int distance) {
        int[] pixels = getPixels(bitmap);
        // A distance below 5 gives radius 0, which returns the picture unchanged; a distance of 50
        // averages 21 pixels across.
        boxPass(pixels, bitmap.getWidth(), bitmap.getHeight(), distance / 5, true);
        return toBitmap(pixels, bitmap.getWidth(), bitmap.getHeight());
    }

    // One box pass with a radius of strength / 10 pixels.
    public static Bitmap boxBlur(Context context, Bitmap bitmap, int strength) {
        int[] pixels = getPixels(bitmap);
        // A strength below 10 gives radius 0; a strength of 30 gives radius 3, a 7 by 7 box over
        // the two passes.
        boxPass(pixels, bitmap.getWidth(), bitmap.getHeight(), strength / 10, true);
        boxPass(pixels, bitmap.getWidth(), bitmap.getHeight(), strength / 10, false);
        return toBitmap(pixels, bitmap.getWidth(), bitmap.getHeight());
    }

    // Squares of 2 * size pixels, each filled with its average colour.
    public static Bitmap pixelate(Context context, Bitmap bitmap, int size) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = getPixels(bitmap);
        // A size of 0 or below gives blocks of 1 pixel, each its own average, so the picture is
        // unchanged.
        int block = Math.max(1, size * 2);
        for (int top = 0; top < height; top += block) {
            for (int left = 0; left < width; left += block) {
                // Blocks on the right and bottom edges are cut to the picture: a width of 10 with
                // block 4 gives columns 0..3, 4..7 and 8..9.
                int bottom = Math.min(top + block, height);
                int right = Math.min(left + block, width);
                int a = 0, r = 0, g = 0, b = 0;
                for (int y = top; y < bottom; y++) {
                    for (int x = left; x < right; x++) {
                        int color = pixels[y * width + x];
                        a += color >>> 24;
                        r += Color.red(color);
                        g += Color.green(color);
                        b += Color.blue(color);
                    }
                }
                int count = (bottom - top) * (right - left);
                int average = Color.argb(a / count, r / count, g / count, b / count);
                // Writing back in place works because blocks never overlap and each one is fully
                // read before it is filled.
                for (int y = top; y < bottom; y++) {
                    for (int x = left; x < right; x++) {
                        pixels[y * width + x] = average;
                    }
                }
            }
        }
        return toBitmap(pixels, width, height);
    }

    /**
     * Decodes the file no larger than maxWidth x maxHeight, keeping its aspect. Returns null when
     * the file can't be decoded.
     */
    public static Bitmap decodeSampled(String path, int maxWidth, int maxHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This first decode only fills outWidth and outHeight, so the size is learned without
        // loading the pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }

        int sample = 1;
        // Doubles the sample while both halved sides still reach the limits. For 4000x3000 into
        // 1000x700 it stops at 4, because 4000 / 8 is below 1000.
        while (options.outWidth / (sample * 2) >= maxWidth && options.outHeight / (sample * 2) >= maxHeight) {
            sample *= 2;
        }
        options.inSampleSize = sample;
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return null;
        }

        // Sampling only halves, so a final scale brings the picture within the limits. That
        // 1000x750 decode takes scale min(1, 0.933) and becomes 933x700; a picture already within
        // the limits is returned as decoded.
        float scale = Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight());
        if (scale >= 1) {
            return bitmap;
        }
        return scaleTo(bitmap, Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale));
    }

    public static Bitmap scaleTo(Bitmap bitmap, int width, int height) {
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    // White where the mask marks the subject (a non-zero entry), transparent elsewhere.
    public static Bitmap applyMask(int[] maskColors, Bitmap small) {
        int[] pixels = new int[small.getWidth() * small.getHeight()];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = maskColors[i] != 0 ? Color.WHITE : Color.TRANSPARENT;
        }
        return toBitmap(pixels, small.getWidth(), small.getHeight());
    }

    /**
     * A sliding box average along each row (or each column), edges repeated; radius 0 changes
     * nothing.
     */
    private static void boxPass(int[] pixels, int width, int height, int radius, boolean horizontal) {
        int lines = horizontal ? height : width;
        int length = horizontal ? width : height;
        // Rows step through adjacent entries; columns step a whole row (width) at a time and start
        // at their column index.
        int step = horizontal ? 1 : width;
        int size = 2 * radius + 1;
        // Each line is copied out first because its pixels are overwritten as the window slides,
        // while the window still needs the original values behind it.
        int[] line = new int[length];
        for (int l = 0; l < lines; l++) {
            int start = horizontal ? l * width : l;
            for (int i = 0; i < length; i++) {
                line[i] = pixels[start + i * step];
            }
            int a = 0, r = 0, g = 0, b = 0;
            for (int i = -radius; i <= radius; i++) {
                int color = line[clamp(i, length)];
                a += color >>> 24;
                r += Color.red(color);
                g += Color.green(color);
                b += Color.blue(color);
            }
            for (int i = 0; i < length; i++) {
                pixels[start + i * step] = Color.argb(a / size, r / size, g / size, b / size);
                int out = line[clamp(i - radius, length)];
                int in = line[clamp(i + radius + 1, length)];
                a += (in >>> 24) - (out >>> 24);
                r += Color.red(in) - Color.red(out);
                g += Color.green(in) - Color.green(out);
                b += Color.blue(in) - Color.blue(out);
            }
        }
    }

    private static int clamp(int value, int length) {
        return Math.min(Math.max(value, 0), length - 1);
    }

    private static int[] getPixels(Bitmap bitmap) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return pixels;
    }

    private static Bitmap toBitmap(int[] pixels, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }
}
