/*
 * Gives each pixel a subject or ground label from its colour alone. prepare only sets a static
 * flag that isSupported reports, so isSupported is false until prepare has run once in the
 * process. buildMask does not check that flag, and its 0/1 array in row order has the layout
 * BlurFilters.applyMask reads.
 */
package com.mibenex.autoblur.d;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Stand-in for the person segmentation model the editor wraps, which can't be had here. It makes
 * a plain foreground estimate from the picture itself: every pixel whose colour differs clearly
 * from the average colour of the picture's border is taken as the subject.
 */
public class FilterSupport {

    // Sum of the red, green and blue differences above which a pixel counts as subject.
    private static final int THRESHOLD = 100;
    private static boolean ready = false;

    public static boolean isSupported() {
        return ready;
    }

    // There is no model to load.
    public static boolean prepare(Context context) {
        ready = true;
        return true;
    }

    /**
     * One entry a pixel of the bitmap, row by row: 1 for the subject, 0 for the ground.
     */
    public static int[] buildMask(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        long red = 0, green = 0, blue = 0;
        int count = 0;
        for (int i = 0; i < pixels.length; i++) {
            int x = i % width;
            int y = i / width;
            if (x == 0 || y == 0 || x == width - 1 || y == height - 1) {
                red += Color.red(pixels[i]);
                green += Color.green(pixels[i]);
                blue += Color.blue(pixels[i]);
                count++;
            }
        }

        int[] mask = new int[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            // The border mean is truncated per channel. With a mean of (200, 200, 200), the pixel
            // (150, 180, 190) differs by 50 + 20 + 10 = 80 and stays ground, while (90, 200, 200)
            // differs by 110 and counts as subject.
            int difference = Math.abs(Color.red(pixels[i]) - (int) (red / count))
                    + Math.abs(Color.green(pixels[i]) - (int) (green / count))
                    + Math.abs(Color.blue(pixels[i]) - (int) (blue / count));
            mask[i] = difference > THRESHOLD ? 1 : 0;
        }
        return mask;
    }
}
